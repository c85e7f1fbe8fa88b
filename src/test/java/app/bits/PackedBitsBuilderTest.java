/*
 * Checks that buildBits writes each chunk value as 12 bits, most significant bit first, and leaves
 * out the first chunk's left value and a null right value.
 */
package app.bits;

import static org.junit.Assert.assertEquals;

import common.BitVector;
import java.util.List;
import org.junit.Test;

public class PackedBitsBuilderTest {
    private static BitChunk chunk(int left, Integer right) {
        return new BitChunk(new BitChunk.Value(left), right == null ? null : new BitChunk.Value(right));
    }

    @Test
    public void packsTwelveBitValuesMostSignificantFirstSkippingFirstLeftAndMissingLastRight() {
        BitVector bits = PackedBitsBuilder.buildBits(List.of(chunk(0xFFF, 0x800), chunk(0x001, 0xABC), chunk(0xFFF, null)));
        StringBuilder packed = new StringBuilder();
        for (int i = 0; i < 50; i++) packed.append(bits.get(i) ? '1' : '0');
        // Trace: 0x800, 0x001, 0xABC and 0xFFF fill 48 bits, and the last two of the 50 bits read
        // are unset.
        assertEquals("100000000000" + "000000000001" + "101010111100" + "111111111111" + "00", packed.toString());
    }
}
