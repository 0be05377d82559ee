/*
 * Scrolls view toward targetIndex as a suspend lambda on an mm4 receiver. It records the target
 * through view.q, may first jump near the target with view.t, then computes a pixel distance from
 * item size, current position and offset, and animates from 0 to that distance with animationSpec
 * through av2.d. Each frame goes to an sv0 callback that holds a ma4 and a yy0 scroller. invoke
 * builds a fresh instance per call, and label is set to 1 before the animation, so a resume only
 * returns unit.
 */
package unnamed

import kotlin.math.roundToInt

class ScrollToIndexAnimation(
    @JvmField val view: iu3,
    @JvmField val targetIndex: Int,
    @JvmField val offset: Float,
    @JvmField val animationSpec: yj,
    completion: Continuation?) : TwoArgFunction, SuspendLambda(2, completion) {
    /**
     * Holds the mm4 scroll scope that create receives, which yy0 wraps together with view.
     */
    @JvmField
    var receiver: Any? = null
    @JvmField
    var label: Int = 0

    override fun create(receiver: Any?, completion: Continuation?): Continuation {
        return ScrollToIndexAnimation(view, targetIndex, offset, animationSpec, completion as Continuation?).also { it.receiver = receiver }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation?) as ScrollToIndexAnimation).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED

        when (label) {
            0 -> {
                rethrowFailure(result)
                val scrollScope = receiver as mm4
                val scroller = yy0(scrollScope, view)
                label = 1
                val indexValue = view.j(Integer(targetIndex))
                view.q.g(indexValue)
                // visibleCount spans view.e through the last t23 of view.m().a; for
                // example, e = 10 and a = 14 give 5.
                val forward = targetIndex > view.e
                val visibleCount = view.m().a.last().a - view.e + 1

                // jump near the target first when it lies far outside the visible items
                if ((forward && targetIndex > view.m().a.last().a || !forward && targetIndex < view.e) &&
                    Math.abs(targetIndex - view.e) >= 3) {
                    // Example with e = 10 and visibleCount = 5: forward to 30 jumps to 25, and
                    // backward to 2 jumps to 7, with no jump past view.e in the wrong direction.
                    var jumpIndex = view.e
                    if (forward) {
                        val candidate = targetIndex - visibleCount
                        if (candidate >= jumpIndex) jumpIndex = candidate
                    } else {
                        val candidate = visibleCount + targetIndex
                        if (candidate <= jumpIndex) jumpIndex = candidate
                    }
                    val itemSize = view.p()
                    view.t(jumpIndex, if (itemSize == 0.0f) 0.0f else 0.0f / itemSize, true)
                }

                val indexDelta = targetIndex - view.k()
                val itemOffset = (view.p() * indexDelta - view.l() * view.p() + 0.0f).roundToInt()
                // toInt drops the fraction before offset is added, so a raw 120.7 with offset 8.5
                // gives 128.5.
                val distance = ((scrollPosition(view) + itemOffset).coerceIn(view.h, view.g) - scrollPosition(view)).toInt() + offset

                val lastValue = ma4()
                val onFrame = sv0(23, lastValue, scroller)
                val animationResult = av2.d(0.0f, distance, animationSpec, onFrame, this, 4)

                // av2.d's suspension marker is passed up; any other result finishes with unit.
                if ((if (animationResult != suspended) Unit else animationResult) == suspended) return suspended
                return Unit
            }
            1 -> {
                // Label 1 is only reached after the animation has finished.
                rethrowFailure(result)
                return Unit
            }
            else -> {
                ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
