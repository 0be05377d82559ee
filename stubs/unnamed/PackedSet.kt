/*
 * Stand-in for the collection library's packed-metadata set: ScatterSetWrapper holds the set whose
 * slots it reads (metadata words and elements), IteratorSlot is its iterator's current slot.
 */
package unnamed

class ScatterSetWrapper(@JvmField val parent: ScatterSet) {
    /**
     * [metadata] holds one metadata byte per slot, 8 slots per word with the lowest byte the lowest
     * slot (below 0x80 occupied, 0x80 empty, 0xFE deleted, 0xFF the sentinel); [elements] holds the
     * elements by slot.
     */
    class ScatterSet(@JvmField val metadata: LongArray, @JvmField val elements: Array<Any?>)
}

/** An iterator's current slot index. */
class IteratorSlot {
    @JvmField
    var current: Int = -1
}
