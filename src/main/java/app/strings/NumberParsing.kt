package app.strings

/** The number in string, or null when string is no number of that type. */
fun parseInt(string: String): Int? = string.toIntOrNull()

fun parseLong(string: String): Long? = string.toLongOrNull()
