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
    fun indexOfChar(str: CharSequence, ch: Char, startIndex: Int, ignoreCase: Boolean, mask: Int, marker: Any?): Int =
        str.indexOf(ch, if (mask and 2 != 0) 0 else startIndex, mask and 4 == 0 && ignoreCase)

    @JvmStatic
    fun indexOfString(str: CharSequence, string: String, startIndex: Int, ignoreCase: Boolean, mask: Int, marker: Any?): Int =
        str.indexOf(string, if (mask and 2 != 0) 0 else startIndex, mask and 4 == 0 && ignoreCase)

    @JvmStatic
    fun lastIndexOfString(str: CharSequence, string: String, startIndex: Int, ignoreCase: Boolean, mask: Int, marker: Any?): Int =
        str.lastIndexOf(string, if (mask and 2 != 0) str.lastIndex else startIndex, mask and 4 == 0 && ignoreCase)

    @JvmStatic
    fun containsText(str: CharSequence, other: CharSequence, ignoreCase: Boolean, mask: Int, marker: Any?): Boolean =
        str.contains(other, mask and 2 == 0 && ignoreCase)

    /** Every occurrence of oldValue becomes newValue; case counts. */
    @JvmStatic
    fun replaceString(str: String, oldValue: String, newValue: String, mask: Int, marker: Any?): String = str.replace(oldValue, newValue)

    @JvmStatic
    fun replaceChar(str: String, oldChar: Char, newValue: String, mask: Int, marker: Any?): String = str.replace(oldChar.toString(), newValue)

    @JvmStatic
    fun replaceFirstChar(str: String, oldChar: Char, newValue: String, mask: Int, marker: Any?): String =
        str.replaceFirst(oldChar.toString(), newValue)

    @JvmStatic
    fun replaceLastChar(str: String, oldChar: Char, newValue: String, mask: Int, marker: Any?): String =
        replaceLastString(str, oldChar.toString(), newValue, mask, marker)

    @JvmStatic
    fun replaceLastString(str: String, oldValue: String, newValue: String, mask: Int, marker: Any?): String {
        val index = str.lastIndexOf(oldValue)
        return if (index < 0) str else str.replaceRange(index, index + oldValue.length, newValue)
    }

    @JvmStatic
    fun removeSuffix(string: String, suffix: CharSequence): String = string.removeSuffix(suffix)

    @JvmStatic
    fun splitChars(str: CharSequence, delimiters: CharArray, ignoreCase: Boolean, limit: Int, mask: Int, marker: Any?): List<String> =
        str.split(*delimiters, ignoreCase = mask and 2 == 0 && ignoreCase, limit = if (mask and 4 != 0) 0 else limit)

    @JvmStatic
    fun splitStrings(str: CharSequence, delimiters: Array<String>, ignoreCase: Boolean, limit: Int, mask: Int, marker: Any?): List<String> =
        str.split(*delimiters, ignoreCase = mask and 2 == 0 && ignoreCase, limit = if (mask and 4 != 0) 0 else limit)

    @JvmStatic
    fun trimBounds(string: CharSequence): CharSequence = string.trim()
}
