/*
 * Converts between hex text and byte arrays, and builds new arrays from a byte array by rotating
 * it or by applying a repeating XOR mask; the input arrays are only read.
 */
package app.hex;

import java.util.Arrays;
import java.util.Objects;

public final class HexBytes {
    public static byte[] fromHex(String s) {
        if (!isHex(s)) {
            throw new IllegalStateException("String " + s + " is not hexadecimal.");
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of hex digits forms one byte, high digit first, so "1f" becomes 31; isHex has
        // already required an even, non-empty length.
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        return data;
    }

    public static byte[] rotateLeft(byte[] array, int shiftAmount) {
        Objects.requireNonNull(array);
        byte[] shiftBuffer = new byte[array.length];
        // shiftAmount must lie between 0 and the array length; the first shiftAmount bytes move to
        // the end, so [1,2,3,4] by 1 gives [2,3,4,1].
        byte[] remainingArray = Arrays.copyOfRange(array, 0, shiftAmount);
        System.arraycopy(array, shiftAmount, shiftBuffer, 0, array.length - shiftAmount);
        System.arraycopy(remainingArray, 0, shiftBuffer, array.length - shiftAmount, remainingArray.length);
        return shiftBuffer;
    }

    public static byte[] rotateRight(byte[] array, int shiftAmount) {
        Objects.requireNonNull(array);
        byte[] shiftBuffer = new byte[array.length];
        // The last shiftAmount bytes move to the front, so [1,2,3,4] by 1 gives [4,1,2,3].
        byte[] remainingArray = Arrays.copyOfRange(array, array.length - shiftAmount, array.length);
        System.arraycopy(array, 0, shiftBuffer, shiftAmount, array.length - shiftAmount);
        System.arraycopy(remainingArray, 0, shiftBuffer, 0, remainingArray.length);
        return shiftBuffer;
    }

    public static byte[] xorMask(byte[] payload, byte[] mask) {
        Objects.requireNonNull(payload, "payload is null");
        Objects.requireNonNull(mask, "mask is null");
        byte[] xor = new byte[payload.length];
        // The mask repeats over the payload by index modulo its length; an empty mask with a
        // non-empty payload throws ArithmeticException.
        for (int i = 0; i < xor.length; i++) xor[i] = (byte) (payload[i] ^ mask[i % mask.length]);
        return xor;
    }

    public static boolean isHex(String s) {
        if (s == null) {
            return false;
        }
        if (!s.matches("[0-9A-Fa-f]+")) {
            return false;
        }
        if ((s.length() % 2) != 0) {
            return false;
        }
        return true;
    }

    public static String toHex(byte[] data) {
        Objects.requireNonNull(data);
        var string = new StringBuilder();
        // Each byte gives two lowercase digits, with negative bytes shown as their unsigned value,
        // so -1 becomes "ff".
        for (var b : data) string.append(String.format("%02x", b));
        return string.toString();
    }
}
