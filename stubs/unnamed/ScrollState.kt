/*
 * Stand-ins for the UI toolkit's paged scroll state and scroll scope: PagerState is the state the
 * caller holds (visible pages, current page and offset, page size, scroll bounds, a jump without
 * animation), ScrollScope the scope that scrolls it by pixels, PagerScrollScope the scroller wrapping
 * both, PageInfo one visible page, and scrollPosition the state's scroll position in pixels.
 */
package unnamed

interface PagerState {
    /** The first visible page. */
    val firstVisiblePage: Int

    /** The least scroll position in pixels. */
    val minScrollOffset: Float

    /** The greatest scroll position in pixels. */
    val maxScrollOffset: Float

    /** Where the recorded target is kept. */
    val scrollTarget: MutableStateHolder

    /** The target value recorded for a boxed page index. */
    fun targetFor(index: Any?): Any?

    /** The visible pages, in order. */
    fun layoutInfo(): LayoutInfo

    /** The page size in pixels, spacing included. */
    fun pageSizeWithSpacing(): Float

    /** The current page. */
    fun currentPage(): Int

    /** The current offset, as a fraction of a page. */
    fun currentPageOffsetFraction(): Float

    /** Jumps to [page] at [offsetFraction] without animation; [forceRemeasure] forces a new layout. */
    fun snapToItem(page: Int, offsetFraction: Float, forceRemeasure: Boolean)

    class LayoutInfo(@JvmField val visiblePagesInfo: List<PageInfo>)
}

class PageInfo(@JvmField val index: Int)

interface ScrollScope {
    /** Scrolls by [pixels] and returns the pixels consumed. */
    fun scrollBy(pixels: Float): Float
}

class PagerScrollScope(private val scope: ScrollScope, private val view: PagerState) {
    fun scrollBy(delta: Float): Float = scope.scrollBy(delta)
}

/** The scroll position of [view] in pixels. */
fun scrollPosition(view: PagerState): Float =
    (view.currentPage() + view.currentPageOffsetFraction()) * view.pageSizeWithSpacing()
