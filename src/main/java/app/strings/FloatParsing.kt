package app.strings

/** The number in string, or null when string is no number. */
fun parseFloat(string: String): Float? = string.toFloatOrNull()
