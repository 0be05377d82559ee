/*
 * Checks ScrollToIndexAnimation against a fake PagerState with a fixed page size, whose visible
 * window is the five pages from firstVisiblePage. scroll runs the animation on the test's own
 * runBlocking context and waits for the Recorder to get Unit. It returns the sum of pixels passed
 * to scrollBy. Each test then compares that animated distance with any jump recorded through
 * snapToItem.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollToIndexAnimationTest {
    private class State(private var first: Int, private val size: Float) : PagerState {
        private var index = first
        private var fraction = 0f
        val jumps = mutableListOf<Triple<Int, Float, Boolean>>()
        override val firstVisiblePage get() = first
        override val minScrollOffset = 0f
        override val maxScrollOffset = 5000f
        override val scrollTarget = MutableStateHolder()
        override fun targetFor(index: Any?) = index
        /**
         * The window spans first to first + 4, so a target outside it forces a jump first.
         */
        override fun layoutInfo() = PagerState.LayoutInfo((first until first + 5).map { PageInfo(it) })
        override fun pageSizeWithSpacing() = size
        override fun currentPage() = index
        override fun currentPageOffsetFraction() = fraction
        override fun snapToItem(index: Int, fraction: Float, flag: Boolean) {
            jumps += Triple(index, fraction, flag)
            this.index = index
            this.fraction = fraction
            // Moving first along with index makes a jump shift the visible window as well.
            first = index
        }
    }

    /** Scrolls [state] to [target]; checks it suspends, then ends with Unit after several frames; the pixels scrolled. */
    private fun scroll(state: State, target: Int, offset: Float = 0f): Float {
        val frames = mutableListOf<Float>()
        val scope = object : ScrollScope {
            override fun scrollBy(pixels: Float) = pixels.also { frames += it }
        }
        runBlocking {
            val animation = ScrollToIndexAnimation(state, target, offset, TweenSpec(100), null)
            val (result, recorder) = drive(animation, scope, coroutineContext)
            assertSame(SUSPENDED, result)
            // Polls every 16 ms until the completion arrives. withTimeout fails the test after ten
            // seconds.
            withTimeout(10_000) { while (recorder.received.isEmpty()) delay(16) }
            assertEquals(listOf(Unit), recorder.received)
        }
        assertEquals(target, state.scrollTarget.getValue())
        assertTrue(frames.size > 1)
        return frames.sum()
    }

    @Test
    fun farTargetJumpsNearThenAnimatesTheRest() {
        val forward = State(10, 100f)
        // Trace: going from 10 to 30 with 100 px pages, the animation jumps to 25 and animates the
        // last five pages, 5 x 100 = 500 px.
        assertEquals(500f, scroll(forward, 30), 0.001f)
        assertEquals(listOf(Triple(25, 0f, true)), forward.jumps)
        val backward = State(10, 100f)
        // Going backward, it jumps to 7, which is five pages past target 2, and animates -500 px.
        assertEquals(-500f, scroll(backward, 2), 0.001f)
        assertEquals(listOf(Triple(7, 0f, true)), backward.jumps)
    }

    @Test
    fun targetInViewOnlyAnimates() {
        val state = State(10, 100f)
        // Page 12 lies inside the window 10..14, so there is no jump, and two pages of 100 px give
        // 200 px.
        assertEquals(200f, scroll(state, 12), 0.001f)
        assertEquals(emptyList<Any>(), state.jumps)
    }

    @Test
    fun zeroItemSizeJumpsAtFractionZero() {
        val state = State(10, 0f)
        // With a page size of zero the pages add no distance. After the jump to 25, only the
        // requested 8 px offset is scrolled.
        assertEquals(8f, scroll(state, 30, 8f), 0.001f)
        assertEquals(listOf(Triple(25, 0f, true)), state.jumps)
    }
}
