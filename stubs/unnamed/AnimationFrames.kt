/*
 * Stand-in for the UI toolkit's animation runtime: a frame clock and duration scale in the
 * coroutine context, a tween (over the fling animation's spec), an animated value, linear
 * animation frame by frame, state snapshots read as a flow, and the lambdas that transitions and
 * infinite transitions run. Frames come from the context's FrameClock, or every 16 ms without one.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/** The host's frame clock, held in the coroutine context. */
interface FrameClock : CoroutineContext.Element {
    /** Waits for the next frame and returns its time in nanoseconds. */
    suspend fun awaitFrame(): Long

    override val key: CoroutineContext.Key<*> get() = Key

    companion object Key : CoroutineContext.Key<FrameClock>
}

/** How fast animations run in this context; 0 stops them. */
class DurationScale(@Volatile var scaleFactor: Float) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DurationScale>
}

/** The duration scale of a context: 1 when it sets none. */
fun durationScaleOf(context: CoroutineContext): Float = context[DurationScale]?.scaleFactor ?: 1f

object ClockLookup {
    fun frameClockOf(context: CoroutineContext): FrameClock? = context[FrameClock]
}

/** Waits for the next frame of the context's clock, or 16 ms without one; the frame time in nanoseconds. */
suspend fun awaitFrameNanos(): Long {
    val clock = ClockLookup.frameClockOf(coroutineContext) ?: run {
        delay(16)
        return System.nanoTime()
    }
    return clock.awaitFrame()
}

/** Calls onFrame(value, velocity) once per frame, from initial to target in a straight line over durationMillis; no duration gives the target at once. */
suspend fun animateLinear(initial: Float, target: Float, durationMillis: Long, onFrame: (Float, Float) -> Unit) {
    if (durationMillis <= 0) return onFrame(target, 0f)
    val durationNanos = durationMillis * 1_000_000L
    val velocity = if (durationMillis > 0) (target - initial) * 1000f / durationMillis else 0f
    val start = awaitFrameNanos()
    var now = start
    while (now - start < durationNanos) {
        onFrame(initial + (target - initial) * (now - start) / durationNanos, velocity)
        now = awaitFrameNanos()
    }
    onFrame(target, 0f)
}

/** A tween of durationMillis; mask 6 takes no delay and the default easing. */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
fun CoroutineBuilders.tween(durationMillis: Int, mask: Int, unused: Any?): AnimationSpec = AnimationSpec(durationMillis.toLong())

object SnapshotDefaults {
    /** The structural-equality policy of a state read. */
    @JvmField val POLICY: Any = Any()
}

object Checks {
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

/** A value that animates to its target; Floats move a frame at a time, other values snap. */
class AnimatedValue(initial: Any?) {
    val targetValue = MutableStateHolder(initial)
    private val value = MutableStateHolder(initial)

    fun currentValue(): Any? = value.getValue()

    companion object {
        /** Animates to target along spec; mask 12 takes the default velocity and no end listener. */
        @Suppress("UNUSED_PARAMETER")
        fun animateToDefault(animated: AnimatedValue, target: Any?, spec: AnimationSpec, c: Continuation, mask: Int): Any? =
            runSuspend(c) {
                animated.targetValue.setValue(target)
                val start = animated.currentValue()
                if (start is Float && target is Float) {
                    animateLinear(start, target, spec.durationMillis) { value, _ -> animated.value.setValue(value) }
                }
                animated.value.setValue(target)
            }
    }
}

object Animations {
    /** Animates from initial to target along spec, each frame to onFrame(value, velocity); mask 4 starts at velocity 0. */
    @Suppress("UNUSED_PARAMETER")
    fun animateDefault(initial: Float, target: Float, spec: AnimationSpec, onFrame: TwoArgFunction, c: Continuation, mask: Int): Any? =
        runSuspend(c) { animateLinear(initial, target, spec.durationMillis) { value, velocity -> onFrame.invoke(value, velocity) } }
}

object SnapshotFlows {
    /** The producer's value when collection starts and each time it changes, checked once a frame. */
    fun snapshotFlow(producer: () -> Any?): SourceFlow = flow {
        while (true) {
            emit(producer())
            awaitFrameNanos()
        }
    }.distinctUntilChanged().asSourceFlow()
}

/** Kind 22 reads the duration scale of the scope's context. */
class ProducerLambda(private val kind: Int, private val capture: Any?) : () -> Any? {
    override fun invoke(): Any? = durationScaleOf((capture as CoroutineScope).coroutineContext())
}

/** Kind 1, one frame of an infinite transition: the target runs the frame unless the duration scale is 0. */
class FrameLambda(
    private val state: MutableStateHolder,
    private val target: FrameTarget,
    private val scale: Ref.FloatRef,
    private val scope: CoroutineScope,
    private val kind: Int
) : UnaryFunction {
    override fun invoke(p1: Any?): Any? {
        scale.element = durationScaleOf(scope.coroutineContext())
        if (scale.element > 0f) {
            target.onFrame(p1 as Long)
            state.setValue(true)
        }
        return Unit
    }
}

/** Kind 5, one frame of a transition's way back: the value is the controller's progress. */
class AnimationLambda(
    private val scope: CoroutineScope,
    private val controller: TransitionController,
    private val target: TargetState,
    private val kind: Int
) : TwoArgFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        controller.progress.setValue(p1 as Float)
        return Unit
    }
}

/** The transition run under the controller's lock: it brings the controller to the target. */
class TransitionLambda(
    private val transition: Transition,
    private val controller: TransitionController,
    private val target: TargetState,
    completion: Continuation?
) : SuspendLambda(1, completion), UnaryFunction {
    override fun create(value: Any?, completion: Continuation?): Continuation =
        TransitionLambda(transition, controller, target, completion)

    override fun invoke(p1: Any?): Any? = (create(null, p1 as Continuation?) as TransitionLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        controller.currentState.setValue(target)
        controller.progress.setValue(0f)
        return Unit
    }
}
