package unnamed

/** The caller's index set: two 64-bit words counted from [bitOffset], and extra indices. */
interface BitIndexSource {
    val upperBits: Long
    val lowerBits: Long
    val bitOffset: Long
    val extraIndices: List<Long>?
}
