package app.strings

/** string without one pair of surrounding double quotes, or string as it is when it has none. */
fun unquote(string: String): String = string.removeSurrounding("\"")
