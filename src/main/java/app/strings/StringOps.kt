package app.strings

/**
 * StringFacade's text operations, each handed on to kotlin.text. In the calls ending in
 * (mask, marker) a set mask bit leaves that argument at its default, as in Kotlin's default-argument
 * bridges: bit 2 for the first argument after the delimiter or searched text, bit 4 for the second.
 * The replacements have no argument with a default, so their mask changes nothing.
 */
object StringOps {
    @JvmStatic
    fun padStart(string: String, length: Int, padChar: Char): String = string.padStart(length, padChar)

    @JvmStatic
    fun indexOfChar(str: CharSequence, ch: Char, off: Int, ignoreCase: Boolean, i: Int, obj: Any?): Int =
        str.indexOf(ch, if (i and 2 != 0) 0 else off, i and 4 == 0 && ignoreCase)

    @JvmStatic
    fun indexOfString(str: CharSequence, string: String, off: Int, ignoreCase: Boolean, i: Int, obj: Any?): Int =
        str.indexOf(string, if (i and 2 != 0) 0 else off, i and 4 == 0 && ignoreCase)

    @JvmStatic
    fun lastIndexOfString(str: CharSequence, string: String, off: Int, ignoreCase: Boolean, i: Int, obj: Any?): Int =
        str.lastIndexOf(string, if (i and 2 != 0) str.lastIndex else off, i and 4 == 0 && ignoreCase)

    @JvmStatic
    fun containsText(str: CharSequence, charSequence: CharSequence, z: Boolean, i: Int, obj: Any?): Boolean =
        str.contains(charSequence, i and 2 == 0 && z)

    /** Every occurrence of old becomes old2; case counts. */
    @JvmStatic
    fun replaceString(str: String, old: String, old2: String, i: Int, obj: Any?): String = str.replace(old, old2)

    @JvmStatic
    fun replaceChar(str: String, c: Char, string: String, i: Int, obj: Any?): String = str.replace(c.toString(), string)

    @JvmStatic
    fun replaceFirstChar(str: String, c: Char, string: String, i: Int, obj: Any?): String =
        str.replaceFirst(c.toString(), string)

    @JvmStatic
    fun replaceLastChar(str: String, c: Char, string: String, i: Int, obj: Any?): String =
        replaceLastString(str, c.toString(), string, i, obj)

    @JvmStatic
    fun replaceLastString(str: String, old: String, old2: String, i: Int, obj: Any?): String {
        val index = str.lastIndexOf(old)
        return if (index < 0) str else str.replaceRange(index, index + old.length, old2)
    }

    @JvmStatic
    fun removeSuffix(string: String, suffix: CharSequence): String = string.removeSuffix(suffix)

    @JvmStatic
    fun splitChars(str: CharSequence, cArr: CharArray, z: Boolean, i: Int, i2: Int, obj: Any?): List<String> =
        str.split(*cArr, ignoreCase = i2 and 2 == 0 && z, limit = if (i2 and 4 != 0) 0 else i)

    @JvmStatic
    fun splitStrings(str: CharSequence, strArr: Array<String>, z: Boolean, i: Int, i2: Int, obj: Any?): List<String> =
        str.split(*strArr, ignoreCase = i2 and 2 == 0 && z, limit = if (i2 and 4 != 0) 0 else i)

    @JvmStatic
    fun trimBounds(string: CharSequence): CharSequence = string.trim()
}
