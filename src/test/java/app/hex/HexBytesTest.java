/*
 * Checks hex validation, decoding and encoding, byte rotation and a repeating XOR mask, including
 * empty and invalid inputs.
 */
package app.hex;

import static app.hex.HexBytes.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HexBytesTest {
    @Test
    public void hexCheckDecodeAndEncode() {
        assertTrue(isHex("0aFf"));
        // An odd length fails even though every character is a valid digit.
        assertFalse(isHex("abc"));
        assertFalse(isHex("zz"));
        assertFalse(isHex(null));
        assertArrayEquals(new byte[]{0x3f, 0, -1}, fromHex("3f00FF"));
        // Empty text throws rather than giving an empty array.
        assertThrows(IllegalStateException.class, () -> fromHex(""));
        assertEquals("ff0a", toHex(new byte[]{-1, 0x0a}));
        assertEquals("", toHex(new byte[0]));
    }

    @Test
    public void rotationsAndRepeatingXorMask() {
        assertArrayEquals(new byte[]{2, 3, 1}, rotateLeft(new byte[]{1, 2, 3}, 1));
        // Rotating by the full length gives the input back unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, rotateLeft(new byte[]{1, 2, 3}, 3));
        assertArrayEquals(new byte[]{3, 1, 2}, rotateRight(new byte[]{1, 2, 3}, 1));
        assertArrayEquals(new byte[0], rotateRight(new byte[0], 0));
        // The two-byte mask repeats, so {1,2,3} XOR {1,0,1} gives {0,2,2}.
        assertArrayEquals(new byte[]{0, 2, 2}, xorMask(new byte[]{1, 2, 3}, new byte[]{1, 0}));
        assertArrayEquals(new byte[0], xorMask(new byte[0], new byte[0]));
    }
}
