/*
 * Stand-ins for the image loader's requested size: kx4 is a width and a height, each an f46
 * dimension that is either b31 (a number of pixels) or d31.l (undefined); kx4.c leaves both
 * undefined, the original size. yp5.b is the shared instance the size mapping reads first.
 */
package unnamed

sealed class f46

data class b31(@JvmField val a: Int) : f46()

class d31 private constructor() : f46() {
    override fun toString(): String = "d31.l"

    companion object {
        @JvmField
        val l: f46 = d31()
    }
}

data class kx4(@JvmField val a: f46, @JvmField val b: f46) {
    companion object {
        @JvmField
        val c: kx4 = kx4(d31.l, d31.l)
    }
}

class yp5 private constructor() {
    companion object {
        @JvmField
        val b: yp5 = yp5()
    }
}
