/*
 * Stand-ins for the image loader's requested size: ImageSize is a width and a height, each a
 * Dimension that is either Pixels (a number of pixels) or Undefined; ImageSize.ORIGINAL leaves both
 * undefined, the original size.
 */
package unnamed

sealed class Dimension {
    data class Pixels(@JvmField val px: Int) : Dimension()

    object Undefined : Dimension() {
        override fun toString(): String = "Undefined"
    }
}

data class ImageSize(@JvmField val width: Dimension, @JvmField val height: Dimension) {
    companion object {
        @JvmField
        val ORIGINAL: ImageSize = ImageSize(Dimension.Undefined, Dimension.Undefined)
    }
}
