package app.strings

fun isBlank(string: CharSequence): Boolean = string.isBlank()

/** mask bit 2 leaves ignoreCase at its default, false; the same holds for endsWith. */
fun startsWithOptions(string: String, string2: String, ignoreCase: Boolean, i: Int, obj: Any?): Boolean =
    string.startsWith(string2, i and 2 == 0 && ignoreCase)

fun startsWith(string: String, string2: String, ignoreCase: Boolean): Boolean = string.startsWith(string2, ignoreCase)

fun endsWith(string: String, string2: String, ignoreCase: Boolean, i: Int, obj: Any?): Boolean =
    string.endsWith(string2, i and 2 == 0 && ignoreCase)
