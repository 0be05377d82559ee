/*
 * Implements several different suspending lambdas in one class. The integer kind picks the body,
 * the captures live in arg1 to arg4, and state holds the resume label of the running body. A
 * caller builds an instance with one of the constructors. invoke then makes a fresh copy through
 * create, putting the invoke parameter into arg1 for most kinds, and starts it by calling
 * invokeSuspend. Each step either finishes and returns its value, or stores the next label and any
 * locals it needs in arg1 to arg3 and returns COROUTINE_SUSPENDED, after which invokeSuspend is
 * called again with the result. Kinds 5 and 12 build further instances of this class, of kinds 4
 * and 8, for their inner work.
 */
package unnamed

import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.SharingCommand

import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

/**
 * Suspend lambda whose body is picked by [kind]; [arg1] to [arg4] hold the values
 * captured for that body and [state] is the resume label of its state machine.
 */
class SwitchedSuspendLambda : SuspendLambda, TwoArgFunction {

    /**
     * Resume label. 0 means the body has not started; each branch sets it to the label of its next
     * suspension point before making the suspending call, and any label a branch does not
     * recognise ends in Errors.illegalState.
     */
    @JvmField
    var state = 0

    /**
     * Set in the constructor and never changed. create copies it into every new instance, so each
     * copy runs the same branch; any value outside 0 to 15 is rebuilt by create as 16 and runs the
     * final else branch.
     */
    @JvmField
    val kind: Int

    /**
     * The one capture that is never reassigned. invokeSuspend reads it once as captured, so
     * branches that reuse arg1 to arg3 for saved locals leave it intact.
     */
    @JvmField
    val arg4: Any?

    @JvmField
    var arg1: Any? = null

    /**
     * Besides holding a capture, arg2 (like arg1) is reused by several branches to keep a local
     * across a suspension, and is set back to null once that local is no longer needed, as in
     * kinds 8, 9 and 14.
     */
    @JvmField
    var arg2: Any? = null

    /**
     * Read-only in most branches; only kind 14 writes it, to keep the event target across
     * queue.receive and then to clear it.
     */
    @JvmField
    var arg3: Any? = null

    /**
     * Builds the kind-5 body. The initial value goes into arg1, so create for kind 5 can pass it
     * back unchanged, while arg2 to arg4 hold the start policy, the source flow and the shared
     * state.
     */
    constructor(
        started: StartPolicy,
        flow: SourceFlow,
        shared: MutableSharedState,
        initialValue: Any?,
        completion: Continuation?
    ) : super(2, completion) {
        this.kind = 5
        this.arg2 = started
        this.arg3 = flow
        this.arg4 = shared
        this.arg1 = initialValue
    }

    /**
     * Builds the kind-14 body with only the processor captured. arg1 to arg3 start null and are
     * filled later with the scope, the processor and the queued target.
     */
    constructor(processor: EventProcessor, completion: Continuation?) : super(2, completion) {
        this.kind = 14
        this.arg4 = processor
    }

    /**
     * Two-capture form used by kinds 3, 6, 8 and 9, both by outside callers and by create. arg1
     * and arg2 stay null until create or a suspension fills them.
     */
    constructor(arg3: Any?, arg4: Any?, completion: Continuation?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.arg3 = arg3
        this.arg4 = arg4
    }

    /**
     * Three-capture form for kinds 0, 4, 7, 10, 11, 13 and 15; create sets arg1 to the invoke
     * parameter afterwards.
     */
    constructor(arg2: Any?, arg3: Any?, arg4: Any?, completion: Continuation?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
    }

    /**
     * Four-capture form for kinds 1, 2, 12 and 16, whose bodies read every capture, arg1 included,
     * from the constructor instead of from invoke.
     */
    constructor(
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?,
        completion: Continuation?,
        kind: Int
    ) : super(2, completion) {
        this.kind = kind
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
    }

    /**
     * Makes a fresh instance with state 0 for one run and casts each capture to the type its
     * branch expects, so a wrong capture fails here with ClassCastException instead of partway
     * through a run. For the kinds followed by also, the value becomes arg1; kind 4, for example,
     * receives its SharingCommand there. Kinds 1, 2, 5, 12 and 16 ignore value and copy their own
     * arg1.
     */
    override fun create(value: Any?, completion: Continuation?): Continuation {
        return when (kind) {
            0 -> SwitchedSuspendLambda(arg2 as UnaryFunction, arg3 as GestureTarget, arg4 as GestureState, completion, 0)
                .also { it.arg1 = value }
            1 -> SwitchedSuspendLambda(arg1, arg2 as AnimatedValue, arg3 as MutableStateHolder, arg4 as MutableStateHolder, completion, 1)
            2 -> SwitchedSuspendLambda(arg1 as ScrollCaptureHandler, arg2 as ScrollCaptureSession, arg3 as Rect, arg4 as Consumer<*>, completion, 2)
            3 -> SwitchedSuspendLambda(arg3 as Ref.ObjectRef<Any?>, arg4 as FlowCollector, completion, 3)
                .also { it.arg1 = value }
            4 -> SwitchedSuspendLambda(arg2 as SourceFlow, arg3 as MutableSharedState, arg4, completion, 4)
                .also { it.arg1 = value }
            5 -> SwitchedSuspendLambda(arg2 as StartPolicy, arg3 as SourceFlow, arg4 as MutableSharedState, arg1, completion)
            6 -> SwitchedSuspendLambda(arg3 as MutableStateHolder, arg4 as FrameTarget, completion, 6)
                .also { it.arg1 = value }
            7 -> SwitchedSuspendLambda(arg2 as TransitionController, arg3 as TargetState, arg4 as Transition, completion, 7)
                .also { it.arg1 = value }
            8 -> SwitchedSuspendLambda(arg3 as ClassifierHolder, arg4 as TwoArgFunction, completion, 8)
            9 -> SwitchedSuspendLambda(arg3 as SuspendMutex, arg4 as TwoArgFunction, completion, 9)
            10 -> SwitchedSuspendLambda(arg2 as SourceNode, arg3 as SourceHandler, arg4 as TwoArgFunction, completion, 10)
                .also { it.arg1 = value }
            11 -> SwitchedSuspendLambda(arg2 as TransactionDatabase, arg3 as Continuation, arg4 as BlockLambda, completion, 11)
                .also { it.arg1 = value }
            12 -> SwitchedSuspendLambda(arg1 as SelectionController, arg2 as Ref.ObjectRef<Any?>, arg3 as Ref.ObjectRef<Any?>, arg4 as Ref.LongRef, completion, 12)
            13 -> SwitchedSuspendLambda(arg2 as UnaryFunction, arg3 as AtomicReference<*>, arg4 as TwoArgFunction, completion, 13)
                .also { it.arg1 = value }
            14 -> SwitchedSuspendLambda(arg4 as EventProcessor, completion)
                .also { it.arg1 = value }
            15 -> SwitchedSuspendLambda(arg2 as TableObserverRegistry, arg3 as IntArray, arg4 as Array<String>, completion, 15)
                .also { it.arg1 = value }
            else -> SwitchedSuspendLambda(arg1 as Ref.ObjectRef<Any?>, arg2 as WorkHost, arg3 as LifecycleHost, arg4 as HostObserver, completion, 16)
        }
    }

    /**
     * Entry point with the lambda parameter in p1 and the caller's continuation in p2. It builds a
     * fresh copy through create and starts it at once by calling invokeSuspend with Unit. Kinds 0,
     * 6 and 15 always report COROUTINE_SUSPENDED to the caller, whatever their first step
     * returned. Every other kind passes on the first step's result, which is either the final
     * value or the suspension marker.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val done = Unit
        when (kind) {
            0 -> {
                (create(p1 as GestureScope, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
                return suspended
            }
            3 -> {
                val channelResult = p1 as ChannelResult
                val pending = channelResult.holder
                return (create(channelResult, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
            }
            4 -> return (create(p1 as SharingCommand, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
            6 -> {
                (create(p1 as CoroutineScope, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
                return suspended
            }
            15 -> {
                (create(p1 as FlowCollector, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
                return suspended
            }
            else -> return (create(p1 as CoroutineScope, p2 as Continuation) as SwitchedSuspendLambda).invokeSuspend(done)
        }
    }

    /**
     * Runs one step of the chosen body. In each branch, label 0 casts the captures and runs up to
     * the first suspension point. A nonzero label rethrows a failed result through throwOnFailure
     * and continues after the call that suspended. Returning COROUTINE_SUSPENDED means this same
     * method will be called again later with the new result.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var done: Any? = Unit
        val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        val captured = arg4
        when (kind) {
            // Kind 0 runs a ScopedLambda, built from the gesture scope and the captures, inside
            // coroutineScope. Whether coroutineScope returns directly or resumes at label 1,
            // control reaches UnreachableCode.fail, so this body has no normal completion.
            0 -> {
                val label = state
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    val scope = arg1 as GestureScope
                    val body = ScopedLambda(scope, arg2 as UnaryFunction, arg3 as GestureTarget, captured as GestureState, null, 0)
                    // Each branch stores the next label before its suspending call, so a later
                    // resumption enters the matching nonzero-label path instead of starting over.
                    state = 1
                    if (CoroutineBuilders.coroutineScope(body, this) === suspended) {
                        return suspended
                    }
                }
                UnreachableCode.fail()
                return null
            }
            // Kind 1 animates the captured AnimatedValue to the target in arg1, using the
            // AnimationSpec read from the arg3 state. It then reports the current value to the
            // optional callback held in the arg4 state.
            1 -> {
                val target = arg1
                val animated = arg2 as AnimatedValue
                val label = state
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    // A target that is already reached skips both the animation and the callback,
                    // so the callback only runs after an animation call.
                    if (Checks.areEqual(target, animated.targetValue.getValue())) {
                        return done
                    }
                    val specState = arg3 as MutableStateHolder
                    val policy = SnapshotDefaults.POLICY
                    val spec = specState.getValue() as AnimationSpec
                    state = 1
                    // The animation uses the spec value read just before it starts. If the
                    // animation suspends, the callback step runs on resumption at label 1.
                    if (AnimatedValue.animateToDefault(animated, target, spec, this, 12) === suspended) {
                        return suspended
                    }
                }
                val callbackState = captured as MutableStateHolder
                val policy = SnapshotDefaults.POLICY
                // The callback is read only after the animation ends, so a callback replaced
                // during the animation is the one invoked; a null callback means nobody is told.
                val callback = callbackState.getValue() as UnaryFunction?
                if (callback != null) {
                    callback.invoke(animated.currentValue())
                }
                return done
            }
            // Kind 2 turns the Rect into IntBounds and asks the handler for an image of that area
            // in the session. It then hands the bounds the handler returned back to the Consumer
            // as a Rect; on a resumed step those bounds come from result.
            2 -> {
                val label = state
                val image: Any?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                    image = result
                } else {
                    ResultSupport.throwOnFailure(result)
                    val handler = arg1 as ScrollCaptureHandler
                    val session = arg2 as ScrollCaptureSession
                    val rect = arg3 as Rect
                    // The fields map one to one: Rect(0, 10, 100, 60) becomes IntBounds(0, 10,
                    // 100, 60), in the order left, top, right, bottom.
                    val bounds = IntBounds(rect.left, rect.top, rect.right, rect.bottom)
                    state = 1
                    image = handler.requestImage(session, bounds, this)
                    if (image === suspended) {
                        return suspended
                    }
                }
                val bounds = image as IntBounds
                (captured as Consumer<Any?>).accept(BoundsConversions.toRect(bounds))
                return done
            }
            // Kind 3 handles one ChannelResult. A successful value is stored in the Ref.ObjectRef<Any?> and
            // the step ends. A failure ends the stream: a closed result with a cause rethrows it;
            // otherwise the last stored value, if there is one, is emitted once and the ref is set
            // to Symbols.DONE.
            3 -> {
                val label = state
                val ref: Ref.ObjectRef<Any?>
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resumption after emit, the ref comes back from arg2, where it was saved
                    // before suspending.
                    ref = arg2 as Ref.ObjectRef<Any?>
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    val value = (arg1 as ChannelResult).holder
                    ref = arg3 as Ref.ObjectRef<Any?>
                    val failed = value is ChannelFailure
                    if (!failed) {
                        ref.element = value
                    }
                    val collector = captured as FlowCollector
                    if (!failed) {
                        return done
                    }
                    // Only a ChannelClosedResult carries a cause. Any other failure, or a close
                    // without a cause, falls through to the final emit.
                    val closed = if (value is ChannelClosedResult) value else null
                    val cause = closed?.cause
                    if (cause != null) {
                        throw cause
                    }
                    val latest = ref.element
                    if (latest != null) {
                        // Symbols.NULL stands for a stored null, so it is emitted as a real null.
                        // An element of null means nothing was stored, and nothing is emitted.
                        val emitted = if (latest !== Symbols.NULL) latest else null
                        arg1 = value
                        arg2 = ref
                        state = 1
                        if (collector.emit(emitted, this) === suspended) {
                            return suspended
                        }
                    }
                }
                // Marks the ref as finished on both the direct and the resumed path, after any
                // final emit.
                ref.element = Symbols.DONE
                return done
            }
            // Kind 4 reacts to one SharingCommand by its ordinal. Ordinal 0 collects the source
            // flow into the shared state, 1 does nothing, and 2 resets the shared state to the
            // initial value captured in arg4. Any other ordinal reaches noWhenBranchMatched.
            4 -> {
                val shared = arg3 as MutableSharedState
                val label = state
                if (label != 0) {
                    if (label == 1) {
                        ResultSupport.throwOnFailure(result)
                        return done
                    }
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                } else {
                    ResultSupport.throwOnFailure(result)
                    val ordinal = (arg1 as SharingCommand).ordinal
                    if (ordinal == 0) {
                        val flow = arg2 as SourceFlow
                        state = 1
                        if (flow.collect(shared, this) === suspended) {
                            done = suspended
                        }
                        return done
                    }
                    if (ordinal == 1) {
                        return done
                    }
                    if (ordinal == 2) {
                        // FlowMarkers.NO_VALUE means no initial value was supplied, so there is
                        // nothing to reset to and the branch throws instead.
                        if (captured === FlowMarkers.NO_VALUE) {
                            throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                        }
                        shared.update(captured)
                        return done
                    }
                    Errors.noWhenBranchMatched()
                }
                return null
            }
            // Kind 5 starts sharing the source flow into the shared state according to the
            // StartPolicy. EAGERLY collects at once (label 1). LAZILY waits on the subscription
            // count first (label 2) and then collects (label 3). Any other policy maps the
            // subscription count to a command flow and passes each command to a kind-4 lambda
            // (label 4).
            5 -> {
                val flow = arg3 as SourceFlow
                val shared = captured as MutableSharedState
                val label = state
                if (label != 0) {
                    if (label == 1) {
                        ResultSupport.throwOnFailure(result)
                        return done
                    }
                    // Labels 3 and 4 mark the end of a collection call, so resuming at either one
                    // only checks the result and returns.
                    if (label != 2) {
                        if (label != 3 && label != 4) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultSupport.throwOnFailure(result)
                        return done
                    }
                    ResultSupport.throwOnFailure(result)
                } else {
                    ResultSupport.throwOnFailure(result)
                    val started = arg2 as StartPolicy
                    // EAGERLY does not look at the subscription count at all. The flow is
                    // collected right away, and the step ends when collect returns.
                    if (started === StartPolicies.EAGERLY) {
                        state = 1
                        if (flow.collect(shared, this) === suspended) {
                            return suspended
                        }
                        return done
                    }
                    if (started !== StartPolicies.LAZILY) {
                        // distinctUntilChanged drops a command equal to the one before it, so
                        // repeated commands reach the kind-4 lambda only once. That lambda carries
                        // the flow, the shared state and the initial value from arg1.
                        val commands = FlowOperators.distinctUntilChanged(started.commandFlow(shared.subscriptionCount()))
                        val onCommand = SwitchedSuspendLambda(flow, shared, arg1, null, 4)
                        state = 4
                        if (FlowCollecting.collectLatest(commands, onCommand, this) === suspended) {
                            return suspended
                        }
                        return done
                    }
                    // Lazily: wait for the first subscriber before collecting
                    val subscriptions = shared.subscriptionCount()
                    val hasSubscriber = PredicateLambda(2, null, 1)
                    state = 2
                    if (CoroutineSupport.first(subscriptions, hasSubscriber, this) === suspended) {
                        return suspended
                    }
                }
                // Reached either directly, when first found a matching subscription count without
                // suspending, or on resumption at label 2. Both ways, collection starts here under
                // label 3.
                state = 3
                if (flow.collect(shared, this) !== suspended) {
                    return done
                }
                done = suspended
                return done
            }
            // Kind 6 repeats a per-frame step: through withFrame it passes the state holder, the
            // FrameTarget, a shared scale ref and the scope to FrameLambda. The scale starts at
            // 1.0. Whenever it is 0 after a frame, the loop waits for the first snapshotFlow value
            // accepted by ConditionLambda before running the next frame. The body never returns
            // Unit; it returns the suspension marker, or null for an unknown label.
            6 -> {
                val label = state
                val scope: CoroutineScope
                val scale: Ref.FloatRef
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        // After the wait, scope and scale are restored from arg1 and arg2, and
                        // control goes straight into the loop for the next frame.
                        scale = arg2 as Ref.FloatRef
                        scope = arg1 as CoroutineScope
                        ResultSupport.throwOnFailure(result)
                    } else {
                        // After a frame, the same zero check as inside the loop is made here,
                        // because resumption enters just below the frame call, not at the top of
                        // the loop.
                        scale = arg2 as Ref.FloatRef
                        scope = arg1 as CoroutineScope
                        ResultSupport.throwOnFailure(result)
                        if (scale.element == 0.0f) {
                            val changes = SnapshotFlows.snapshotFlow(ProducerLambda(22, scope))
                            val condition = ConditionLambda(2, null)
                            arg1 = scope
                            arg2 = scale
                            state = 2
                            if (CoroutineSupport.first(changes, condition, this) === suspended) {
                                return suspended
                            }
                        }
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    scope = arg1 as CoroutineScope
                    // A new Ref.FloatRef is made for each run. The same ref is passed to
                    // FrameLambda and read by the loop after every frame, so whether the loop
                    // waits depends on what the ref holds once the frame is done.
                    scale = Ref.FloatRef()
                    scale.element = 1.0f
                }
                // Runs frame after frame; when the scale reaches zero, waits until the condition holds again
                while (true) {
                    val stateHolder = arg3 as MutableStateHolder
                    val target = captured as FrameTarget
                    val frame = FrameLambda(stateHolder, target, scale, scope, 1)
                    // scope and scale are saved in arg1 and arg2 before every suspension because
                    // locals do not survive it; resumption reads them back from there.
                    arg1 = scope
                    arg2 = scale
                    state = 1
                    // The loop breaks only to return the marker after a suspension. It keeps going
                    // whenever the frame or the wait completed without suspending.
                    if (CoroutineSupport.withFrame(frame, this) === suspended) {
                        break
                    }
                    if (scale.element == 0.0f) {
                        val changes = SnapshotFlows.snapshotFlow(ProducerLambda(22, scope))
                        val condition = ConditionLambda(2, null)
                        arg1 = scope
                        arg2 = scale
                        state = 2
                        if (CoroutineSupport.first(changes, condition, this) === suspended) {
                            break
                        }
                    }
                }
                return suspended
            }
            // Kind 7 handles two cases. When the controller is not at the target, it runs a
            // TransitionLambda under the controller's mutex (label 1), or does nothing if there is
            // no transition. When the controller is already at the target, it animates progress
            // from its current value down to 0 (label 2), with AnimationLambda receiving the
            // frames.
            7 -> {
                val target = arg3 as TargetState
                val controller = arg2 as TransitionController
                val label = state
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    } else {
                        ResultSupport.throwOnFailure(result)
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val scope = arg1 as CoroutineScope
                    val current = controller.currentState
                    val progress = controller.progress
                    if (!Checks.areEqual(current.getValue(), target)) {
                        state = 1
                        val transition = controller.transition
                        var outcome: Any? = done
                        if (transition != null) {
                            outcome = MutationSupport.mutate(controller.mutex, TransitionLambda(transition, controller, target, null), this)
                            // mutate's own result is discarded. Only whether it suspended matters,
                            // and a mutate that finished ends the step with Unit.
                            if (outcome !== suspended) {
                                outcome = done
                            }
                        }
                        if (outcome !== suspended) {
                            return done
                        }
                    } else {
                        // The total duration is read in nanoseconds and divided by 1,000,000 to
                        // give milliseconds, and the tween length scales with the remaining
                        // progress. For example, 400,000,000 ns gives 400 ms, and progress 0.5
                        // then gives a 200 ms tween from 0.5 to 0.
                        val durationMillis = ((captured as Transition).totalDurationNanos.getValue() as Number).toLong() / 1000000L
                        val start = progress.floatValue()
                        val spec = CoroutineBuilders.tween((progress.floatValue() * durationMillis).toInt(), 6, null)
                        val onFrame = AnimationLambda(scope, controller, target, 5)
                        state = 2
                        if (Animations.animateDefault(start, 0.0f, spec, onFrame, this, 4) !== suspended) {
                            return done
                        }
                    }
                    done = suspended
                }
                return done
            }
            // Kind 8 gets a TextClassifier under the holder's mutex, then runs the captured block
            // with it. The mutex is held only while the classifier is read or fetched, and it is
            // unlocked before the block runs. Any exception between lock and unlock releases the
            // mutex before it is rethrown.
            8 -> {
                val label = state
                val lock: Unlockable
                var classifier: TextClassifier?
                if (label == 2) {
                    lock = arg1 as Unlockable
                    try {
                        ResultSupport.throwOnFailure(result)
                        classifier = result as TextClassifier?
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                } else {
                    val holder: ClassifierHolder
                    if (label == 1) {
                        holder = arg2 as ClassifierHolder
                        lock = arg1 as Unlockable
                        ResultSupport.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultSupport.throwOnFailure(result)
                        holder = arg3 as ClassifierHolder
                        val mutex = holder.mutex
                        lock = mutex
                        arg1 = lock
                        arg2 = holder
                        state = 1
                        if (mutex.lock(this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (label == 3) {
                            ResultSupport.throwOnFailure(result)
                            return result
                        }
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        classifier = holder.classifier
                        // A destroyed classifier is treated like a missing one. The fetched value,
                        // which may be null, becomes the classifier passed on to the block.
                        if (classifier == null || classifier.isDestroyed) {
                            // No usable classifier yet: wait up to 300 ms for one
                            val fetch = ClassifierLambda(holder, null, 6)
                            // arg2 is cleared because the holder is not needed after the fetch;
                            // only the lock has to survive label 2.
                            arg1 = lock
                            arg2 = null
                            state = 2
                            val fetched = ResultSupport.runWithTimeout(300L, fetch, this)
                            if (fetched === suspended) {
                                return suspended
                            }
                            classifier = fetched as TextClassifier?
                        }
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                }
                lock.unlock(null)
                // The block runs under a 200 ms limit, and its outcome is this step's return
                // value. Resumption at label 3 returns that result unchanged.
                val classify = BlockLambda(classifier, captured as TwoArgFunction, null, 3)
                arg1 = null
                arg2 = null
                state = 3
                return ResultSupport.runWithTimeout(200L, classify, this)
            }
            // Kind 9 runs the captured block inside coroutineScope while holding the captured
            // SuspendMutex, and releases the mutex once the block returns or throws. Before
            // locking, the block is saved in arg2 so label 1 can recover it. Before the block
            // runs, arg2 is cleared and only the lock is kept.
            9 -> {
                val label = state
                val lock: Unlockable
                if (label == 2) {
                    lock = arg1 as Unlockable
                    try {
                        ResultSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                } else {
                    val block: TwoArgFunction
                    if (label == 1) {
                        block = (arg2 as SuspendLambda) as TwoArgFunction
                        lock = arg1 as Unlockable
                        ResultSupport.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultSupport.throwOnFailure(result)
                        val mutex = arg3 as SuspendMutex
                        block = captured as TwoArgFunction
                        arg1 = mutex
                        arg2 = block as SuspendLambda
                        state = 1
                        if (mutex.lock(this) === suspended) {
                            return suspended
                        }
                        // Reached only when lock returned without suspending; the resumed path
                        // gets the lock from arg1 instead.
                        lock = mutex
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        val body = BlockLambda(block, null, 5)
                        arg1 = lock
                        arg2 = null
                        state = 2
                        if (CoroutineBuilders.coroutineScope(body, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                }
                lock.unlock(null)
                return done
            }
            // Kind 10 runs NodeLambda, built from the node, the handler, the scope and the
            // captured block, on the immediate form of the main dispatcher. It finishes with Unit
            // once that completes.
            10 -> {
                val label = state
                if (label != 0) {
                    if (label == 1) {
                        ResultSupport.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val scope = arg1 as CoroutineScope
                    val defaultDispatcher = DispatcherRegistry.DEFAULT
                    val mainDispatcher = MainDispatcherSource.dispatcher.immediate
                    val body = NodeLambda(arg2 as SourceNode, arg3 as SourceHandler, scope, captured as TwoArgFunction, null, 3)
                    state = 1
                    if (CoroutineBuilders.withContext(mainDispatcher, body, this) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            // Kind 11 builds a context from the scope's interceptor, a TransactionElement for it,
            // and a ThreadLocalElement that binds the database's suspending-transaction
            // ThreadLocal to that context. It runs the captured block in that context, then
            // resumes the outside Continuation with the block's result.
            11 -> {
                val label = state
                val continuation: Continuation
                val value: Any?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The outside continuation is kept in arg1 across the suspension, replacing
                    // the scope, which is no longer needed.
                    continuation = arg1 as Continuation
                    ResultSupport.throwOnFailure(result)
                    value = result
                } else {
                    ResultSupport.throwOnFailure(result)
                    // The scope's context must hold an interceptor of type ContinuationInterceptor;
                    // otherwise the cast fails before anything runs.
                    val element = (arg1 as CoroutineScope).coroutineContext().get(ContextKeys.INTERCEPTOR)
                    val interceptor = element as ContinuationInterceptor
                    val database = arg2 as TransactionDatabase
                    val context = interceptor.plus(TransactionElement(interceptor))
                    val suspendingTransactionContext: ThreadLocal<CoroutineContext> = database.getSuspendingTransactionContext()
                    val transactionContext = context.plus(ThreadLocalElement(context, suspendingTransactionContext))
                    continuation = arg3 as Continuation
                    val block = captured as BlockLambda
                    arg1 = continuation
                    state = 1
                    value = CoroutineBuilders.withContext(transactionContext, block, this)
                    if (value === suspended) {
                        return suspended
                    }
                }
                // The block's value is handed on through resumeWith, and this lambda itself
                // completes with Unit, not with that value.
                continuation.resumeWith(value)
                return done
            }
            // Kind 12 asks the classifier for a better selection range and applies it. The text
            // and the packed range come from the refs, and the classification runs on the holder's
            // context inside a kind-8 lambda. A returned range is applied only when it differs
            // from the current one and the selectable still shows the same text.
            12 -> {
                val rangeRef = arg3 as Ref.ObjectRef<Any?>
                val textRef = arg2 as Ref.ObjectRef<Any?>
                val idRef = captured as Ref.LongRef
                val controller = arg1 as SelectionController
                val registry = controller.registry
                val label = state
                val range: TextSpan?
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultSupport.throwOnFailure(result)
                    range = result as TextSpan?
                } else {
                    ResultSupport.throwOnFailure(result)
                    val source = controller.classifierSource
                    if (source == null) {
                        range = null
                    } else {
                        val text = textRef.element as CharSequence
                        val packed = (rangeRef.element as TextSpan).packedValue
                        state = 1
                        val holder = source as ClassifierHolder
                        val outcome: Any?
                        if (text.length == 0 || TextSpan.isCollapsed(packed)) {
                            outcome = null
                        } else {
                            val classify = ClassifyLambda(packed, null, holder, text)
                            outcome = CoroutineBuilders.withContext(holder.context, SwitchedSuspendLambda(holder, classify, null, 8), this)
                        }
                        if (outcome === suspended) {
                            return suspended
                        }
                        range = outcome as TextSpan?
                    }
                }
                if (range != null) {
                    val packed = range.packedValue
                    // An unchanged range needs no update, so nothing below runs and the listener
                    // is not called.
                    if (!TextSpan.equalsBoxed(packed, rangeRef.element)) {
                        val item = registry.selectablesById.lookup(idRef.element) as SelectableItem?
                        // Only apply the new range if the text has not changed meanwhile
                        if (item != null && item.text() === textRef.element) {
                            val layout = item.layoutProvider.invoke() as TextLayout?
                            if (layout != null) {
                                // The packed range keeps the start in the upper 32 bits and the
                                // end in the lower 32: (5 shl 32) or 9 gives start 5 and end 9.
                                val start = (packed shr 32).toInt()
                                val end = (packed and 0xffffffffL).toInt()
                                val id = idRef.element
                                // Both anchors carry the same selectable id, and each anchor's
                                // direction is read from the layout at its own offset. The final
                                // false is passed as given.
                                val selection = SelectionRange(
                                    SelectionAnchor(TextDirections.directionAt(layout, start), start, idRef.element),
                                    SelectionAnchor(TextDirections.directionAt(layout, end), end, id),
                                    false
                                )
                                val emptyMap = EmptyMaps.EMPTY
                                // A new map holding only this selection replaces the whole
                                // selectionMap, so selections in other selectables are dropped.
                                val selections = LongKeyMap()
                                selections.set(id, selection)
                                registry.selectionMap.setValue(selections)
                                controller.onSelectionChange.invoke(selection)
                                // pendingSelection is cleared only when a new selection was
                                // actually applied; every other exit leaves it as it was.
                                controller.pendingSelection = null
                            }
                        }
                    }
                }
                return done
            }
            // Kind 13 keeps at most one run active through the AtomicReference. A new JobWithValue
            // is built from the scope's job and the value arg2 computes from the scope, and it
            // replaces the previous entry. The previous job is then cancelled and joined, after
            // which the captured block runs with the new value and its result is returned.
            13 -> {
                val activeRef = arg3 as AtomicReference<Any?>
                val label = state
                val entry: JobWithValue
                val value: Any?
                if (label == 2) {
                    entry = arg1 as JobWithValue
                    try {
                        ResultSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        // Clears the reference only while it still holds this entry. A failed
                        // compareAndSet is retried while the entry is still there, and given up
                        // once a newer run has replaced it, so a later run's entry is never
                        // removed.
                        while (!activeRef.compareAndSet(entry, null) && activeRef.get() === entry) {
                        }
                        throw e
                    }
                    value = result
                } else {
                    if (label == 1) {
                        entry = arg1 as JobWithValue
                        ResultSupport.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultSupport.throwOnFailure(result)
                        val scope = arg1 as CoroutineScope
                        entry = JobWithValue(CoroutineSupport.jobOf(scope.coroutineContext()), (arg2 as UnaryFunction).invoke(scope))
                        val previous = activeRef.getAndSet(entry) as JobWithValue?
                        // Cancel the previous run and wait for it to finish before starting this one
                        if (previous != null) {
                            val job = previous.job
                            arg1 = entry
                            state = 1
                            job.cancel(null)
                            val joined = job.join(this)
                            if (joined === suspended) {
                                return suspended
                            }
                        }
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        val block = captured as TwoArgFunction
                        val input = entry.value
                        arg1 = entry
                        state = 2
                        value = block.invoke(input, this)
                        if (value === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        while (!activeRef.compareAndSet(entry, null) && activeRef.get() === entry) {
                        }
                        throw e
                    }
                }
                while (!activeRef.compareAndSet(entry, null) && activeRef.get() === entry) {
                }
                return value
            }
            // Kind 14 serves the processor's queue. While the scope is active, it receives an
            // event (label 1) and passes it, with the processor's target, to process (label 2). On
            // a normal exit or any failure, activeJob is set to null.
            14 -> {
                val processor = captured as EventProcessor
                val label = state
                val scope: CoroutineScope
                if (label == 2) {
                    scope = arg1 as CoroutineScope
                    try {
                        ResultSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        processor.activeJob = null
                        throw e
                    }
                } else if (label == 1) {
                    // On resumption after receive, the target and processor saved before
                    // suspending are used. The event therefore goes to the target read when
                    // receive started, even if the processor's target changed in the meantime.
                    val target = arg3 as EventTarget
                    val owner = arg2 as EventProcessor
                    scope = arg1 as CoroutineScope
                    try {
                        ResultSupport.throwOnFailure(result)
                        val event = result as QueuedEvent
                        // arg2 and arg3 are cleared before processing, since only the scope is
                        // needed to continue the loop.
                        arg1 = scope
                        arg2 = null
                        arg3 = null
                        state = 2
                        if (owner.process(target, event, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        processor.activeJob = null
                        throw e
                    }
                } else if (label == 0) {
                    ResultSupport.throwOnFailure(result)
                    scope = arg1 as CoroutineScope
                } else {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                try {
                    // Takes events from the queue one by one while the scope is active
                    while (CoroutineSupport.isActive(scope.coroutineContext())) {
                        val target = processor.target
                        val queue = processor.queue
                        arg1 = scope
                        arg2 = processor
                        arg3 = target
                        state = 1
                        val received = queue.receive(this)
                        if (received === suspended) {
                            return suspended
                        }
                        val event = received as QueuedEvent
                        arg1 = scope
                        arg2 = null
                        arg3 = null
                        state = 2
                        if (processor.process(target, event, this) === suspended) {
                            return suspended
                        }
                    }
                } catch (e: Throwable) {
                    processor.activeJob = null
                    throw e
                }
                processor.activeJob = null
                return done
            }
            // Kind 15 registers interest in the given tables and forwards change notifications to
            // the collector. When add on the TableCounter returns true, the tables are first
            // synced by SyncLambda inside a transaction context obtained from the database (labels
            // 1 and 2). After that, notifications are collected into a TableCollector (label 3).
            15 -> {
                val tableIds = arg3 as IntArray
                val registry = arg2 as TableObserverRegistry
                val label = state
                val collector: FlowCollector
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            if (label != 3) {
                                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                                return null
                            }
                            // Resumption at label 3 means the notification collection ended. That
                            // is reported as NeverCompletesError, and the table registration is
                            // undone before the error propagates.
                            try {
                                ResultSupport.throwOnFailure(result)
                                throw NeverCompletesError(0)
                            } catch (e: Throwable) {
                                (registry.observedTables as TableCounter).remove(tableIds)
                                throw e
                            }
                        }
                        collector = arg1 as FlowCollector
                        ResultSupport.throwOnFailure(result)
                    } else {
                        collector = arg1 as FlowCollector
                        ResultSupport.throwOnFailure(result)
                        val context = result as CoroutineContext
                        val sync = SyncLambda(registry, null, 24)
                        arg1 = collector
                        state = 2
                        if (CoroutineBuilders.withContext(context, sync, this) === suspended) {
                            return suspended
                        }
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    collector = arg1 as FlowCollector
                    // The first observer of these tables syncs them inside a transaction
                    if ((registry.observedTables as TableCounter).add(tableIds)) {
                        val database = registry.database as TransactionDatabase
                        arg1 = collector
                        state = 1
                        val transactionContext = Symbols.transactionContext(database, false, this)
                        if (transactionContext === suspended) {
                            return suspended
                        }
                        val context = transactionContext as CoroutineContext
                        val sync = SyncLambda(registry, null, 24)
                        arg1 = collector
                        state = 2
                        if (CoroutineBuilders.withContext(context, sync, this) === suspended) {
                            return suspended
                        }
                    }
                }
                try {
                    val changed = Ref.ObjectRef<Any?>()
                    val notifications = registry.notifications as NotificationFlow
                    val observer = TableCollector(changed, collector, captured as Array<String>, tableIds)
                    // arg1 is cleared because the TableCollector now holds the collector. Any
                    // exception from building the collector or collecting removes the table ids
                    // again, matching the earlier add.
                    arg1 = null
                    state = 3
                    notifications.collectInto(observer, this)
                    return suspended
                } catch (e: Throwable) {
                    (registry.observedTables as TableCounter).remove(tableIds)
                    throw e
                }
            }
            else -> {
                // Kind 16 first stores a handle for the work host's source in the pending
                // FrameTask, if there is one. It then runs WorkLambda through a ScopedLambda on
                // the work host's context, using the frame clock of this coroutine's context.
                // Afterwards it removes the observer from the host's lifecycle, whether the work
                // finished or threw.
                val observer = captured as HostObserver
                val host = arg3 as LifecycleHost
                val workHost = arg2 as WorkHost
                val label = state
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        ResultSupport.throwOnFailure(result)
                    } catch (e: Throwable) {
                        host.getLifecycle().removeObserver(observer)
                        throw e
                    }
                } else {
                    ResultSupport.throwOnFailure(result)
                    val task = (arg1 as Ref.ObjectRef<Any?>).element as FrameTask?
                    if (task != null) {
                        task.handle = CoroutineBuilders.handleOf(workHost.source)
                    }
                    try {
                        state = 1
                        val work = WorkLambda(workHost, null)
                        // The frame clock is looked up from this lambda's own context, not from
                        // workHost.context, which is only used to run the work.
                        val clock = ClockLookup.frameClockOf(getContext())
                        var outcome = CoroutineBuilders.withContext(workHost.context, ScopedLambda(workHost, work, clock, null, 7), this)
                        if (outcome !== suspended) {
                            outcome = done
                        }
                        if (outcome === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        host.getLifecycle().removeObserver(observer)
                        throw e
                    }
                }
                host.getLifecycle().removeObserver(observer)
                return done
            }
        }
    }
}
