package app.bits

/** Two 12-bit values for PackedBitsBuilder; the right one may be missing. */
class BitChunk(val left: Value, val right: Value?) {
    class Value(val value: Int)
}
