/*
 * Scrolls view toward targetIndex as a suspend lambda on a ScrollScope receiver. It records the
 * target through view.scrollTarget, may first jump near the target with view.snapToItem, then
 * computes a pixel distance from item size, current position and offset, and animates from 0 to
 * that distance with animationSpec through animate. Each frame goes to a ScrollByFrame callback that
 * holds a Ref.FloatRef and a PagerScrollScope scroller. invoke
 * builds a fresh instance per call, and label is set to 1 before the animation, so a resume only
 * returns unit.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class ScrollToIndexAnimation(
    @JvmField val view: PagerState,
    @JvmField val targetIndex: Int,
    @JvmField val offset: Float,
    @JvmField val animationSpec: TweenSpec,
    completion: Continuation?) : TwoArgFunction, SuspendLambda(2, completion) {
    /**
     * Holds the ScrollScope that create receives, which PagerScrollScope wraps together with view.
     */
    @JvmField
    var receiver: Any? = null
    @JvmField
    var label: Int = 0

    override fun create(receiver: Any?, completion: Continuation?): Continuation {
        return ScrollToIndexAnimation(view, targetIndex, offset, animationSpec, completion).also { it.receiver = receiver }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation?) as ScrollToIndexAnimation).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED

        when (label) {
            0 -> {
                CoroutineHelpers.throwOnFailure(result)
                val scrollScope = receiver as ScrollScope
                val scroller = PagerScrollScope(scrollScope, view)
                label = 1
                val indexValue = view.targetFor(targetIndex)
                view.scrollTarget.setValue(indexValue)
                // visibleCount spans view.firstVisiblePage through the last visible PageInfo; for
                // example, pages 10 to 14 give 5.
                val forward = targetIndex > view.firstVisiblePage
                val visibleCount = view.layoutInfo().visiblePagesInfo.last().index - view.firstVisiblePage + 1

                // jump near the target first when it lies far outside the visible items
                if ((forward && targetIndex > view.layoutInfo().visiblePagesInfo.last().index ||
                        !forward && targetIndex < view.firstVisiblePage) &&
                    Math.abs(targetIndex - view.firstVisiblePage) >= 3) {
                    // Example with first page 10 and visibleCount = 5: forward to 30 jumps to 25,
                    // and backward to 2 jumps to 7, with no jump past view.firstVisiblePage in the
                    // wrong direction.
                    var jumpIndex = view.firstVisiblePage
                    if (forward) {
                        val candidate = targetIndex - visibleCount
                        if (candidate >= jumpIndex) jumpIndex = candidate
                    } else {
                        val candidate = visibleCount + targetIndex
                        if (candidate <= jumpIndex) jumpIndex = candidate
                    }
                    val itemSize = view.pageSizeWithSpacing()
                    view.snapToItem(jumpIndex, if (itemSize == 0.0f) 0.0f else 0.0f / itemSize, true)
                }

                val indexDelta = targetIndex - view.currentPage()
                val itemOffset = (view.pageSizeWithSpacing() * indexDelta -
                    view.currentPageOffsetFraction() * view.pageSizeWithSpacing() + 0.0f).roundToInt()
                // toInt drops the fraction before offset is added, so a raw 120.7 with offset 8.5
                // gives 128.5.
                val distance = ((scrollPosition(view) + itemOffset).coerceIn(view.minScrollOffset, view.maxScrollOffset) -
                    scrollPosition(view)).toInt() + offset

                val lastValue = Ref.FloatRef()
                val onFrame = ScrollByFrame(23, lastValue, scroller)
                val animationResult = animate(0.0f, distance, animationSpec, onFrame, this, 4)

                // animate's suspension marker is passed up; any other result finishes with unit.
                if (animationResult == suspended) return suspended
                return Unit
            }
            1 -> {
                // Label 1 is only reached after the animation has finished.
                CoroutineHelpers.throwOnFailure(result)
                return Unit
            }
            else -> {
                ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
