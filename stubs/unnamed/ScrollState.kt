/*
 * Stand-ins for the UI toolkit's paged scroll state and scroll scope: iu3 is the state the caller
 * holds (visible items, current index and offset, item size, scroll bounds, a jump without
 * animation), mm4 the scope that scrolls it by pixels, yy0 the scroller wrapping both, t23 one
 * visible item, and scrollPosition the state's scroll position in pixels.
 */
package unnamed

interface iu3 {
    /** The first visible index. */
    val e: Int

    /** The least scroll position in pixels. */
    val h: Float

    /** The greatest scroll position in pixels. */
    val g: Float

    /** Where the recorded target is kept. */
    val q: Target

    /** The target value recorded for a boxed index. */
    fun j(index: Any?): Any?

    /** The visible items, in order. */
    fun m(): Layout

    /** The item size in pixels, spacing included. */
    fun p(): Float

    /** The current index. */
    fun k(): Int

    /** The current offset, as a fraction of an item. */
    fun l(): Float

    /** Jumps to [index] at [fraction] without animation; [flag] forces a new layout. */
    fun t(index: Int, fraction: Float, flag: Boolean)

    class Target {
        var value: Any? = null

        fun g(value: Any?) {
            this.value = value
        }
    }

    class Layout(@JvmField val a: List<t23>)
}

class t23(@JvmField val a: Int)

interface mm4 {
    /** Scrolls by [pixels] and returns the pixels consumed. */
    fun scrollBy(pixels: Float): Float
}

class yy0(private val scope: mm4, private val view: iu3) {
    fun scrollBy(delta: Float): Float = scope.scrollBy(delta)
}

/** The scroll position of [view] in pixels. */
fun scrollPosition(view: iu3): Float = (view.k() + view.l()) * view.p()
