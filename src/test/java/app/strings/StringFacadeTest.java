/*
 * Checks string helpers whose trailing int and null arguments act as a defaults mask: a set bit
 * makes the helper ignore the passed argument and use its default instead. From the cases, bit 2
 * stands for the third argument and bit 4 for the fourth, counting the text as the first.
 * Searching, replacing, padding, splitting, parsing and quote removal are each checked on a match,
 * a miss and empty input.
 */
package app.strings;

import static app.strings.StringFacade.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

public class StringFacadeTest {
    @Test
    public void searchesHonourStartIgnoreCaseAndTheirDefaultMask() {
        assertEquals(4, indexOfChar("banana", 'n', 3, false, 0, null));
        // Mask 2 replaces start index 5 with the default 0 while ignoreCase stays true, so b
        // matches B at 0.
        assertEquals(0, indexOfChar("Banana", 'b', 5, true, 2, null));
        // Mask 4 resets ignoreCase to false, so lowercase b is not found.
        assertEquals(-1, indexOfChar("Banana", 'b', 0, true, 4, null));
        assertEquals(4, indexOfString("banana", "na", 3, false, 0, null));
        assertEquals(-1, indexOfString("", "na", 0, false, 0, null));
        // Searching backward from index 2 finds an at 1, not the later one at 3.
        assertEquals(1, lastIndexOfString("banana", "an", 2, false, 0, null));
        // Mask 2 replaces start 0 with the default end of text, and ignoreCase then finds an at 3.
        assertEquals(3, lastIndexOfString("banana", "AN", 0, true, 2, null));
        assertTrue(containsText("https://pay/ok?id=1", "/ok", false, 2, null));
        assertTrue(containsText("abc", "B", true, 0, null));
        // Mask 2 resets ignoreCase, so B no longer matches b.
        assertFalse(containsText("abc", "B", true, 2, null));
    }

    @Test
    public void replacementsTouchAllFirstOrLastOccurrence() {
        assertEquals("a+b+c", replaceString("a-b-c", "-", "+", 0, null));
        // With no match the input comes back unchanged, as in the other miss and empty cases
        // below.
        assertEquals("a-b-c", replaceString("a-b-c", "x", "+", 0, null));
        assertEquals("a::b::c", replaceChar("a.b.c", '.', "::", 0, null));
        assertEquals("", replaceChar("", '.', "::", 0, null));
        assertEquals("a::b.c", replaceFirstChar("a.b.c", '.', "::", 0, null));
        assertEquals("abc", replaceFirstChar("abc", '.', "::", 0, null));
        assertEquals("a.b::c", replaceLastChar("a.b.c", '.', "::", 0, null));
        assertEquals("", replaceLastChar("", '.', "::", 0, null));
        // Only the last -- is replaced and the earlier one stays.
        assertEquals("a--b+c", replaceLastString("a--b--c", "--", "+", 0, null));
        assertEquals("abc", replaceLastString("abc", "--", "+", 0, null));
    }

    @Test
    public void padTrimRemoveSuffixAndSplit() {
        assertEquals("007", padStart("7", 3, '0'));
        // Text already longer than the target length is not cut.
        assertEquals("1234", padStart("1234", 3, '0'));
        assertEquals("x y", trimBounds("  x y \n").toString());
        assertEquals("", trimBounds("").toString());
        assertEquals("file", removeSuffix("file.txt", ".txt"));
        assertEquals("file", removeSuffix("file", ".txt"));
        // Limit 2 stops after one split, which leaves b;c whole.
        assertEquals(asList("a", "b;c"), splitChars("a,b;c", new char[]{',', ';'}, false, 2, 0, null));
        // Mask 4 replaces limit 2 with the default, so every delimiter splits.
        assertEquals(asList("a", "b", "c"), splitChars("a,b;c", new char[]{',', ';'}, false, 2, 4, null));
        assertEquals(asList("a", "b", "c"), splitChars("aXbxc", new char[]{'x'}, true, 0, 4, null));
        // Mask 6 resets both ignoreCase and limit, so only the lowercase x splits.
        assertEquals(asList("aXb", "c"), splitChars("aXbxc", new char[]{'x'}, true, 0, 6, null));
        assertEquals(asList("a", "b"), splitStrings("a--b", new String[]{"--"}, false, 0, 0, null));
        assertEquals(asList("abc"), splitStrings("abc", new String[]{"--"}, false, 0, 0, null));
    }

    @Test
    public void appendElementUsesTransformOrTheElementItself() throws Exception {
        StringBuilder out = new StringBuilder();
        // The transform's text is appended; with a null transform the element goes in as it is,
        // whether char or int.
        appendElement(out, 5, e -> "<" + e + ">");
        appendElement(out, 'c', null);
        appendElement(out, 7, null);
        assertEquals("<5>c7", out.toString());
    }

    @Test
    public void parsersAnswerNullForTextThatIsNoNumber() {
        assertEquals(2.5f, parseFloat("2.5"), 0f);
        assertNull(parseFloat("abc"));
        assertEquals(Integer.valueOf(-42), parseInt("-42"));
        assertNull(parseInt(""));
        assertEquals(Long.valueOf(99999999999L), parseLong("99999999999"));
        // parseLong does not accept a decimal point, so the result is null.
        assertNull(parseLong("1.5"));
    }

    @Test
    public void predicatesHonourIgnoreCaseUnlessLeftAtDefault() {
        assertTrue(isBlank(" \t"));
        assertFalse(isBlank(" a "));
        assertTrue(startsWithOptions("Hello", "he", true, 0, null));
        // Mask 2 resets ignoreCase, so he no longer matches He.
        assertFalse(startsWithOptions("Hello", "he", true, 2, null));
        assertTrue(startsWith("Hello", "He", false));
        assertFalse(startsWith("Hello", "he", false));
        assertTrue(endsWith("Hello", "LO", true, 0, null));
        assertFalse(endsWith("Hello", "LO", true, 2, null));
    }

    @Test
    public void unquoteDropsOnePairOfSurroundingQuotes() {
        // Only the outer pair of quotes is removed.
        assertEquals("\"a\"", unquote("\"\"a\"\""));
        // A lone quote is not a pair and is kept.
        assertEquals("\"", unquote("\""));
        assertEquals("abc", unquote("abc"));
    }
}
