package app.strings

fun isBlank(string: CharSequence): Boolean = string.isBlank()

/** mask bit 2 leaves ignoreCase at its default, false; the same holds for endsWith. */
fun startsWithOptions(string: String, prefix: String, ignoreCase: Boolean, mask: Int, marker: Any?): Boolean =
    string.startsWith(prefix, mask and 2 == 0 && ignoreCase)

fun startsWith(string: String, prefix: String, ignoreCase: Boolean): Boolean = string.startsWith(prefix, ignoreCase)

fun endsWith(string: String, suffix: String, ignoreCase: Boolean, mask: Int, marker: Any?): Boolean =
    string.endsWith(suffix, mask and 2 == 0 && ignoreCase)
