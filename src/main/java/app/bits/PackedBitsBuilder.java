/*
 * Packs the 12-bit values held in a list of chunks into one bit vector, end to end, in list order
 * and high bit first. It skips the first chunk's left value and any missing right value.
 */
package app.bits;

import java.util.List;
import common.BitVector;

final class PackedBitsBuilder {

    // Each value takes 12 bits, most significant bit first; the first chunk contributes only its right value.
    static BitVector buildBits(List<BitChunk> bitChunks) {
        // Each chunk gives two values, minus the unused left value of the first chunk, minus one
        // more when the last chunk has no right value; three full chunks give 5 values, or 60
        // bits.
        int valueCount = bitChunks.size() * 2 - 1 - (bitChunks.get(bitChunks.size() - 1).getRight() == null ? 1 : 0);
        BitVector bits = new BitVector(valueCount * 12);
        int pos = 0;
        int value = bitChunks.get(0).getRight().getValue();
        // The position advances for every bit, so a zero bit is only stepped over and never
        // written.
        for (int j = 11; j >= 0; j--)
            if ((value & (1 << j)) != 0)
                bits.set(pos++);
            else pos++;
        for (int i = 1; i < bitChunks.size(); i++) {
            BitChunk chunk = bitChunks.get(i);
            value = chunk.getLeft().getValue();
            for (int j = 11; j >= 0; j--) {
                if ((value & (1 << j)) != 0)
                    bits.set(pos++);
                else pos++;
            }
            if (chunk.getRight() == null) {
                continue;
            }
            value = chunk.getRight().getValue();
            for (int j = 11; j >= 0; j--) {
                if ((value & (1 << j)) != 0)
                    bits.set(pos++);
                else pos++;
            }
        }
        return bits;
    }
}
