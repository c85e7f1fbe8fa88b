package app.strings;

import java.io.IOException;
import java.util.List;
import functions.ElementMapper;

/**
 * Static entry points that pass their arguments on in the same order and return the delegate's
 * result as it is. No checks or conversions happen here, so null or out-of-range input behaves as
 * the delegate makes it.
 */
public final class StringFacade extends StringUtilsBase {
    public static String padStart(String string, int length, char padChar) {
        return StringOps.padStart(string, length, padChar);
    }

    public static int indexOfChar(CharSequence str, char ch, int off, boolean ignoreCase, int i, Object obj) {
        return StringOps.indexOfChar(str, ch, off, ignoreCase, i, obj);
    }

    public static int indexOfString(CharSequence str, String string, int off, boolean ignoreCase, int i, Object obj) {
        return StringOps.indexOfString(str, string, off, ignoreCase, i, obj);
    }

    /**
     * Any IOException from writing to out reaches the caller.
     */
    public static void appendElement(Appendable out, Object obj, ElementMapper transform) throws IOException {
        AppendableKt.appendElement(out, obj, transform);
    }

    /**
     * This method and the two number parsers return boxed types, so unboxing a null result would
     * throw NullPointerException.
     */
    public static Float parseFloat(String string) {
        return FloatParsingKt.parseFloat(string);
    }

    public static Integer parseInt(String string) {
        return NumberParsingKt.parseInt(string);
    }

    /**
     * The two String arguments are passed by position, and swapping them still compiles. The same
     * holds for replaceLastString.
     */
    public static String replaceString(String str, String old, String old2, int i, Object obj) {
        return StringOps.replaceString(str, old, old2, i, obj);
    }

    public static Long parseLong(String string) {
        return NumberParsingKt.parseLong(string);
    }

    public static String replaceFirstChar(String str, char c, String string, int i, Object obj) {
        return StringOps.replaceFirstChar(str, c, string, i, obj);
    }

    public static boolean isBlank(CharSequence string) {
        return StringPredicatesKt.isBlank(string);
    }

    public static boolean containsText(CharSequence str, CharSequence charSequence, boolean z, int i, Object obj) {
        return StringOps.containsText(str, charSequence, z, i, obj);
    }

    public static boolean startsWithOptions(String string, String string2, boolean ignoreCase, int i, Object obj) {
        return StringPredicatesKt.startsWithOptions(string, string2, ignoreCase, i, obj);
    }

    public static boolean startsWith(String string, String string2, boolean ignoreCase) {
        return StringPredicatesKt.startsWith(string, string2, ignoreCase);
    }

    public static String unquote(String string) {
        return StringCaseKt.unquote(string);
    }

    public static String replaceChar(String str, char c, String string, int i, Object obj) {
        return StringOps.replaceChar(str, c, string, i, obj);
    }

    public static String replaceLastChar(String str, char c, String string, int i, Object obj) {
        return StringOps.replaceLastChar(str, c, string, i, obj);
    }

    public static int lastIndexOfString(CharSequence str, String string, int off, boolean ignoreCase, int i, Object obj) {
        return StringOps.lastIndexOfString(str, string, off, ignoreCase, i, obj);
    }

    public static String replaceLastString(String str, String old, String old2, int i, Object obj) {
        return StringOps.replaceLastString(str, old, old2, i, obj);
    }

    public static String removeSuffix(String string, CharSequence suffix) {
        return StringOps.removeSuffix(string, suffix);
    }

    /**
     * The raw List return type means element types are not checked at compile time. The same holds
     * for splitStrings.
     */
    public static List splitChars(CharSequence str, char[] cArr, boolean z, int i, int i2, Object obj) {
        return StringOps.splitChars(str, cArr, z, i, i2, obj);
    }

    public static List splitStrings(CharSequence str, String[] strArr, boolean z, int i, int i2, Object obj) {
        return StringOps.splitStrings(str, strArr, z, i, i2, obj);
    }

    public static boolean endsWith(String string, String string2, boolean ignoreCase, int i, Object obj) {
        return StringPredicatesKt.endsWith(string, string2, ignoreCase, i, obj);
    }

    public static CharSequence trimBounds(CharSequence string) {
        return StringOps.trimBounds(string);
    }
}
