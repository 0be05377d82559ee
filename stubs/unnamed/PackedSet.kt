/*
 * Stand-in for the collection library's packed-metadata set: kd3 holds its slots (metadata words
 * and elements), pu1 is its iterator's current slot.
 */
package unnamed

class kd3(@JvmField val i: Slots) {
    /**
     * [a] holds one metadata byte per slot, 8 slots per word with the lowest byte the lowest slot
     * (below 0x80 occupied, 0x80 empty, 0xFE deleted, 0xFF the sentinel); [b] holds the elements
     * by slot.
     */
    class Slots(@JvmField val a: LongArray, @JvmField val b: Array<Any?>)
}

/** An iterator's current slot index. */
class pu1 {
    @JvmField
    var i: Int = -1
}
