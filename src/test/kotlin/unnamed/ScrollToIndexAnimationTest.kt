package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollToIndexAnimationTest {
    private class State(private var first: Int, private val size: Float) : iu3 {
        private var index = first
        private var fraction = 0f
        val jumps = mutableListOf<Triple<Int, Float, Boolean>>()
        override val e get() = first
        override val h = 0f
        override val g = 5000f
        override val q = iu3.Target()
        override fun j(index: Any?) = index
        override fun m() = iu3.Layout((first until first + 5).map { t23(it) })
        override fun p() = size
        override fun k() = index
        override fun l() = fraction
        override fun t(index: Int, fraction: Float, flag: Boolean) {
            jumps += Triple(index, fraction, flag)
            this.index = index
            this.fraction = fraction
            first = index
        }
    }

    /** Scrolls [state] to [target]; checks it suspends, then ends with Unit after several frames; the pixels scrolled. */
    private fun scroll(state: State, target: Int, offset: Float = 0f): Float {
        val frames = mutableListOf<Float>()
        val scope = object : mm4 {
            override fun scrollBy(pixels: Float) = pixels.also { frames += it }
        }
        runBlocking {
            val animation = ScrollToIndexAnimation(state, target, offset, yj(100), null)
            val (result, recorder) = drive(animation, scope, coroutineContext)
            assertSame(SUSPENDED, result)
            withTimeout(10_000) { while (recorder.received.isEmpty()) delay(16) }
            assertEquals(listOf(Unit), recorder.received)
        }
        assertEquals(target, state.q.value)
        assertTrue(frames.size > 1)
        return frames.sum()
    }

    @Test
    fun farTargetJumpsNearThenAnimatesTheRest() {
        val forward = State(10, 100f)
        assertEquals(500f, scroll(forward, 30), 0.001f)
        assertEquals(listOf(Triple(25, 0f, true)), forward.jumps)
        val backward = State(10, 100f)
        assertEquals(-500f, scroll(backward, 2), 0.001f)
        assertEquals(listOf(Triple(7, 0f, true)), backward.jumps)
    }

    @Test
    fun targetInViewOnlyAnimates() {
        val state = State(10, 100f)
        assertEquals(200f, scroll(state, 12), 0.001f)
        assertEquals(emptyList<Any>(), state.jumps)
    }

    @Test
    fun zeroItemSizeJumpsAtFractionZero() {
        val state = State(10, 0f)
        assertEquals(8f, scroll(state, 30, 8f), 0.001f)
        assertEquals(listOf(Triple(25, 0f, true)), state.jumps)
    }
}
