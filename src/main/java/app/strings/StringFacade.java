/*
 * Exposes string helpers as public static methods. Each one passes its arguments unchanged and in
 * the same order to a single helper in StringOps, StringPredicatesKt, NumberParsingKt,
 * FloatParsingKt, StringCaseKt or AppendableKt, and returns that helper's result as is. The
 * methods keep no state of their own, so they can be called in any order.
 */
package app.strings;

import java.io.IOException;
import java.util.List;
import functions.ElementMapper;

public final class StringFacade extends StringUtilsBase {
    public static String padStart(String string, int length, char padChar) {
        return StringOps.padStart(string, length, padChar);
    }

    /**
     * ignoreCase, mask and marker reach StringOps untouched; this class neither reads nor checks
     * them, so the helper decides what they mean and which values they may take.
     */
    public static int indexOfChar(CharSequence str, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringOps.indexOfChar(str, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int indexOfString(CharSequence str, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringOps.indexOfString(str, string, startIndex, ignoreCase, mask, marker);
    }

    /**
     * Any IOException raised while writing to out passes straight to the caller.
     */
    public static void appendElement(Appendable out, Object element, ElementMapper transform) throws IOException {
        AppendableKt.appendElement(out, element, transform);
    }

    /**
     * The result is a boxed Float, so a caller that unboxes it must handle a null result.
     */
    public static Float parseFloat(String string) {
        return FloatParsingKt.parseFloat(string);
    }

    /**
     * As with parseFloat, the boxed Integer and the boxed Long from parseLong can hold null.
     */
    public static Integer parseInt(String string) {
        return NumberParsingKt.parseInt(string);
    }

    public static String replaceString(String str, String oldValue, String newValue, int mask, Object marker) {
        return StringOps.replaceString(str, oldValue, newValue, mask, marker);
    }

    public static Long parseLong(String string) {
        return NumberParsingKt.parseLong(string);
    }

    /**
     * replaceFirstChar, replaceChar and replaceLastChar take the same parameters and differ only
     * in which StringOps method receives them.
     */
    public static String replaceFirstChar(String str, char oldChar, String newValue, int mask, Object marker) {
        return StringOps.replaceFirstChar(str, oldChar, newValue, mask, marker);
    }

    public static boolean isBlank(CharSequence string) {
        return StringPredicatesKt.isBlank(string);
    }

    public static boolean containsText(CharSequence str, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringOps.containsText(str, other, ignoreCase, mask, marker);
    }

    /**
     * startsWithOptions takes mask and marker, while startsWith below takes only ignoreCase; both
     * forward to StringPredicatesKt.
     */
    public static boolean startsWithOptions(String string, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringPredicatesKt.startsWithOptions(string, prefix, ignoreCase, mask, marker);
    }

    public static boolean startsWith(String string, String prefix, boolean ignoreCase) {
        return StringPredicatesKt.startsWith(string, prefix, ignoreCase);
    }

    public static String unquote(String string) {
        return StringCaseKt.unquote(string);
    }

    public static String replaceChar(String str, char oldChar, String newValue, int mask, Object marker) {
        return StringOps.replaceChar(str, oldChar, newValue, mask, marker);
    }

    public static String replaceLastChar(String str, char oldChar, String newValue, int mask, Object marker) {
        return StringOps.replaceLastChar(str, oldChar, newValue, mask, marker);
    }

    public static int lastIndexOfString(CharSequence str, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringOps.lastIndexOfString(str, string, startIndex, ignoreCase, mask, marker);
    }

    public static String replaceLastString(String str, String oldValue, String newValue, int mask, Object marker) {
        return StringOps.replaceLastString(str, oldValue, newValue, mask, marker);
    }

    public static String removeSuffix(String string, CharSequence suffix) {
        return StringOps.removeSuffix(string, suffix);
    }

    /**
     * The raw List return type carries no element type, so callers must cast the elements
     * themselves.
     */
    public static List splitChars(CharSequence str, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringOps.splitChars(str, delimiters, ignoreCase, limit, mask, marker);
    }

    /**
     * This takes string delimiters where splitChars takes chars; limit is passed on unchanged.
     */
    public static List splitStrings(CharSequence str, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringOps.splitStrings(str, delimiters, ignoreCase, limit, mask, marker);
    }

    public static boolean endsWith(String string, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringPredicatesKt.endsWith(string, suffix, ignoreCase, mask, marker);
    }

    /**
     * The declared return type is CharSequence, so callers can rely only on that type and not on
     * getting a String.
     */
    public static CharSequence trimBounds(CharSequence string) {
        return StringOps.trimBounds(string);
    }
}
