package common

/** A fixed-size set of bits: java.util.BitSet under this name. */
class BitVector(bits: Int) : java.util.BitSet(bits)
