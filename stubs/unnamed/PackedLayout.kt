/*
 * Stand-ins for the UI toolkit's packed layout values: Size is a size (width Float bits in the high
 * 32 bits, height Float bits in the low 32), Constraints is a set of constraints whose low two bits pick how
 * many bits the max width and max height fields get.
 */
package unnamed

class Size(@JvmField val packedValue: Long) {
    companion object {
        /** The width of a packed size. */
        @JvmStatic
        fun width(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

        /** The height of a packed size. */
        @JvmStatic
        fun height(packed: Long): Float = Float.fromBits(packed.toInt())
    }
}

/**
 * Packed constraints. The max width field is 13 + shift bits wide from bit 33, the max height
 * field 18 - shift bits wide from bit 46 + shift, where shift comes from the kind in the low two
 * bits. A max field holds the max + 1, and 0 stands for unbounded.
 */
class Constraints(@JvmField val value: Long) {
    companion object {
        private fun shift(packed: Long): Int {
            val kind = (packed and 3L).toInt()
            return ((kind and 2) shr 1) * 3 + ((kind and 1) shl 1)
        }

        private fun widthField(packed: Long): Int =
            (packed shr 33).toInt() and ((1 shl (13 + shift(packed))) - 1)

        private fun heightField(packed: Long): Int =
            (packed shr (46 + shift(packed))).toInt() and ((1 shl (18 - shift(packed))) - 1)

        /** Whether the max width is bounded. */
        @JvmStatic
        fun hasBoundedWidth(packed: Long): Boolean = widthField(packed) != 0

        /** The max width, or Int.MAX_VALUE when unbounded. */
        @JvmStatic
        fun maxWidth(packed: Long): Int = if (hasBoundedWidth(packed)) widthField(packed) - 1 else Int.MAX_VALUE

        /** Whether the max height is bounded. */
        @JvmStatic
        fun hasBoundedHeight(packed: Long): Boolean = heightField(packed) != 0

        /** The max height, or Int.MAX_VALUE when unbounded. */
        @JvmStatic
        fun maxHeight(packed: Long): Int = if (hasBoundedHeight(packed)) heightField(packed) - 1 else Int.MAX_VALUE
    }
}
