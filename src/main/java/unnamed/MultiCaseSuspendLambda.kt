/*
 * One suspend lambda class carries eighteen separate coroutine bodies: caseIndex picks the body
 * and invokeSuspend runs it as a state machine. invoke calls create to get a fresh instance that
 * holds the argument, then runs invokeSuspend on that copy with the unit value. Each body keeps
 * its resume point in state. State 0 means first entry; 1 or 2 means a suspending call has
 * returned; any other value reports an error and yields null. Values that must survive a
 * suspension, such as a launched job or a JSON object, are written to receiver before suspending
 * and read back on resume.
 */
package unnamed

import android.view.View
import android.view.textclassifier.TextClassifier
import com.wnapp.id1795675325975.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject

/**
 * Suspend lambda that hosts several coroutine bodies; [caseIndex] picks the body
 * and [state] is the resume point inside it.
 */
public class MultiCaseSuspendLambda(
    @JvmField var receiver: Any?,
    @JvmField val target: Any?,
    completion: Continuation?,
    @JvmField val caseIndex: Int
) : SuspendLambda(2, completion), TwoArgFunction {

    /**
     * Resume label, 0 on a fresh instance. Each body sets it just before a suspending call, so a
     * later invokeSuspend re-enters at the branch that follows that call.
     */
    @JvmField var state: Int = 0

    /**
     * Leaves receiver null. create uses this constructor for the cases that set receiver right
     * afterwards, and for case 15, which starts without one.
     */
    constructor(target: Any?, completion: Continuation?, caseIndex: Int) : this(null, target, completion, caseIndex)

    /**
     * Cases 0, 1, 5, 6, 7, 10 and 14 take value as the new receiver. Case 15 drops both value and
     * receiver. Cases 2, 3, 4, 8, 9, 11, 12, 13 and 16 copy this instance's receiver and ignore
     * value. Any index outside 0..16 becomes 17, so it runs the else body. Example: caseIndex 9
     * with receiver L gives a copy whose receiver is L, whatever value is passed.
     */
    override fun create(value: Any?, completion: Continuation?): Continuation {
        when (caseIndex) {
            0, 1, 5, 6, 7, 10, 14 -> {
                val lambda = MultiCaseSuspendLambda(target, completion, caseIndex)
                lambda.receiver = value
                return lambda
            }
            15 -> return MultiCaseSuspendLambda(target, completion, 15)
            2, 3, 4, 8, 9, 11, 12, 13, 16 -> return MultiCaseSuspendLambda(receiver, target, completion, caseIndex)
            else -> return MultiCaseSuspendLambda(receiver, target, completion, 17)
        }
    }

    /**
     * Work always happens on the copy from create, so invoke never advances this instance's own
     * state.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? {
        val unit = Unit
        val lambda = create(value, continuation as Continuation?) as MultiCaseSuspendLambda
        if (caseIndex == 10) {
            // this body never completes normally
            lambda.invokeSuspend(unit)
            // Whatever invokeSuspend returns for case 10 is discarded, and the caller always sees
            // COROUTINE_SUSPENDED.
            return CoroutineSingletons.COROUTINE_SUSPENDED
        }
        return lambda.invokeSuspend(unit)
    }

    /**
     * result is unit on first entry and the delivered value on resume. throwOnFailure rethrows a
     * delivered failure before the body goes on.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        val unit: Any? = Unit
        val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED

        when (caseIndex) {

            // Launches a child job in the receiver scope and then awaits the target job. The child
            // is cancelled once the await ends, whether by a value or by a throw, on both the
            // direct path and the resumed path.
            0 -> {
                val job: Job
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    job = receiver as Job
                    try {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } catch (t: Throwable) {
                        job.cancelChild(null)
                        throw t
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    job = Coroutines.launch(receiver as CoroutineScope, null, null, ScopeBlock(2, null), 3)
                    val awaited = try {
                        // The job replaces the scope in receiver before suspending, because the
                        // resumed path casts receiver back to Job to cancel it.
                        receiver = job
                        state = 1
                        (target as Awaitable).awaitResult(this)
                    } catch (t: Throwable) {
                        job.cancelChild(null)
                        throw t
                    }
                    if (awaited === suspended) {
                        return suspended
                    }
                    // A result that arrives without suspending takes the same cancel-and-return
                    // path as a resumed one.
                    outcome = awaited
                }
                job.cancelChild(null)
                return outcome
            }

            // The first entry waits one delay before the first tick. If the scope is already
            // inactive, it returns unit without waiting.
            1 -> {
                val looper = target as RefreshTicker
                val scope = receiver as CoroutineScope
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A resume in state 1 falls through into the loop below, so every completed
                    // delay is followed by one tick.
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    if (!Coroutines.isActive(scope)) return unit
                    receiver = scope
                    state = 1
                    if (Delays.delay(10000L, this) === suspended) return suspended
                }
                // refresh every 10 seconds while the scope is active
                do {
                    looper.tick(System.currentTimeMillis())
                    // Each pass ticks the looper with the current time and resets it when its flag
                    // is set before posting the event. The loop ends only when the scope turns
                    // inactive (unit) or a delay suspends.
                    if (looper.flag) looper.reset()
                    looper.post(RefreshEvent.INSTANCE)
                    if (!Coroutines.isActive(scope)) return unit
                    receiver = scope
                    state = 1
                } while (Delays.delay(10000L, this) !== suspended)
                return suspended
            }

            // Forwards to receiver as a two-argument function with target. Its return value,
            // whether a real value or the suspended marker, goes straight back to the caller, and
            // on resume the delivered result becomes the final value.
            2 -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } else {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    state = 1
                    outcome = (receiver as TwoArgFunction).invoke(target, this)
                }
                return outcome
            }

            3 -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                        return outcome
                    }
                    ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // A null classifier ends the body with null without suspending.
                    val classifier = receiver as TextClassifier?
                    if (classifier != null) {
                        state = 1
                        return (target as TwoArgFunction).invoke(classifier, this)
                    }
                }
                return null
            }

            4 -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } else {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    state = 1
                    // Same pass-through as case 2, calling transform with the fixed argument 1.
                    outcome = (receiver as Transformer).transform(target as Payload, 1, this)
                }
                return outcome
            }

            5 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    state = 1
                    // Only the suspended marker is returned; any other result of target is
                    // replaced by unit.
                    if ((target as TwoArgFunction).invoke(receiver, this) === suspended) return suspended
                }
                return unit
            }

            6 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                    return unit
                }
                CoroutineHelpers.throwOnFailure(outcome)
                // The collector gets the holder and the receiver. A resume in state 1 just returns
                // unit.
                val holder = target as ViewModelHolder
                val mutex = holder.viewState.mutex
                val collector = CaseCollector(6, holder, receiver)
                state = 1
                // collecting never completes normally
                SharedFlowState.collectInto(mutex, collector, this)
                return suspended
            }

            7 -> {
                if (state != 0) {
                    if (state == 1) {
                        CoroutineHelpers.throwOnFailure(outcome)
                        return outcome
                    }
                    ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // The action runs only when the scope's context holds a TransactionElement.
                    // Otherwise the body reports and returns null. The action's own result is
                    // returned as is.
                    if ((receiver as CoroutineScope).getCoroutineContext().get(TransactionElement.KEY) != null) {
                        state = 1
                        return (target as SuspendAction).invoke(this)
                    }
                    ErrorReporter.report("Expected a TransactionElement in the CoroutineContext but none was found.")
                }
                return null
            }

            8 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val velocity = receiver as Velocity
                    // Only the sign of velocity is used for the scale. Example: a negative
                    // velocity with value 300 calls Duration.scale(-1.0f, 300).
                    val scale = if (velocity.negative) -1.0f else 1.0f
                    val flinger = (target as FlingTarget).flinger
                    val duration = Duration.scale(scale, velocity.value)
                    state = 1
                    if (flinger.fling(duration, false, this) === suspended) return suspended
                }
                return unit
            }

            9 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val listener = receiver as ListenerImpl
                    val subscription = Subscriptions.from(target as SubscriptionSource)
                    state = 1
                    // subscribe is not awaited. state becomes 1, but the body returns unit right
                    // away.
                    listener.subscribe(subscription)
                }
                return unit
            }

            10 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        CoroutineHelpers.throwOnFailure(outcome)
                        // A resume in state 1 goes to Failures.unreachable instead of returning a
                        // value.
                        Failures.unreachable()
                    }
                    return null
                }
                CoroutineHelpers.throwOnFailure(outcome)
                // Each run creates a fresh Ref.ObjectRef<Any?>, which is passed with the receiver to the
                // collector.
                val ref = Ref.ObjectRef<Any?>()
                val source = target as SharedFlowState
                val collector = CaseCollector(8, ref, receiver)
                state = 1
                source.collect(collector, this)
                return suspended
            }

            11 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val animation = (receiver as Animator).animation as Animation
                    state = 1
                    // Runs the receiver's animation from 0.0f with target as the spec. The
                    // trailing 12 is passed through unchanged.
                    if (Animation.run(animation, 0.0f, target as AnimationSpec, this, 12) === suspended) return suspended
                }
                return unit
            }

            // Two steps: first await the receiver job's children (state 1), then run the pending
            // task (state 2). A resume in state 1 falls through to the task, and a resume in state
            // 2 returns unit.
            12 -> {
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            CoroutineHelpers.throwOnFailure(outcome)
                            return unit
                        }
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    state = 1
                    if ((receiver as Job).awaitChildren(this) === suspended) return suspended
                }
                state = 2
                if ((target as PendingTask).run(this) !== suspended) return unit
                return suspended
            }

            13 -> {
                // release is invoked once on each exit after the body starts: after the load
                // succeeds, when the load throws, and when a failure is delivered on resume.
                val release = target as Action
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } catch (t: Throwable) {
                        release.invoke()
                        throw t
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    try {
                        val lockedState = receiver as LockedState
                        state = 1
                        outcome = lockedState.load(this)
                        if (outcome === suspended) return suspended
                    } catch (t: Throwable) {
                        release.invoke()
                        throw t
                    }
                }
                release.invoke()
                return unit
            }

            14 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    val value = receiver
                    state = 1
                    if ((target as FlowCollector).emit(value, this) === suspended) return suspended
                }
                return unit
            }

            15 -> {
                val session = target as AppSession
                val jsonObject: JSONObject
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume the JSON object built before suspending is read back from
                    // receiver.
                    jsonObject = receiver as JSONObject
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // The session's config values are copied into a HashMap before the JSONObject
                    // is built from them.
                    val data = Maps.toHashMap(session.config.values)
                    jsonObject = JSONObject(data)
                    // Stored in receiver before suspending so the resumed path can fill the same
                    // object.
                    receiver = jsonObject
                    state = 1
                    val provider = AdvertisingInfoProvider.INSTANCE
                    val pending = CompletableResults.create()
                    val callback = ResultCallback(10, pending)
                    // wait up to 2 seconds for the advertising info
                    outcome = if (!provider.request("admob", "advertisingInfo", RequestDefaults.NONE, callback)) {
                        null
                    } else {
                        CoroutineHelpers.withTimeoutOrNull(2000L, AwaitResultBlock(pending, null, 0), this)
                    }
                    if (outcome === suspended) return suspended
                }
                val info = outcome as Map<*, *>?
                try {
                    // A null map, or a missing key, stores JSONObject.NULL. reqType and isSuccess
                    // are always set, even when no info arrived.
                    val advertisingId = info?.get("advertisingId") ?: JSONObject.NULL
                    jsonObject.put("advertisingId", advertisingId)
                    val limitAdTracking = info?.get("limitAdTracking") ?: JSONObject.NULL
                    jsonObject.put("limitAdTracking", limitAdTracking)
                    jsonObject.put("reqType", "deviceInfo")
                    jsonObject.put("isSuccess", true)
                } catch (e: JSONException) {
                    // A JSONException is printed only. The session still receives the object with
                    // whatever fields were already put.
                    e.printStackTrace()
                }
                AppSession.report(session, jsonObject)
                return unit
            }

            16 -> {
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    // With no callback configured, the body ends with unit without suspending.
                    val callback = (receiver as AppSession).config.callback ?: return unit
                    state = 1
                    // The callback's value is discarded. Only the suspended marker is passed back.
                    outcome = callback.invoke(target as CallbackEvent, this)
                    if (outcome === suspended) return suspended
                }
                return unit
            }

            else -> {
                val dispatch = receiver as DispatchContent
                val view = target as View
                // A failure is held rather than thrown at once, so the view-tag cleanup below runs
                // before it is rethrown.
                var failure: Throwable? = null
                if (state != 0) {
                    if (state != 1) {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    try {
                        CoroutineHelpers.throwOnFailure(outcome)
                    } catch (t: Throwable) {
                        failure = t
                    }
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    try {
                        state = 1
                        // The content block runs in dispatch.content. A failure thrown here, or
                        // delivered on resume in state 1, lands in failure.
                        val composed = CoroutineBuilders.withContext(dispatch.content, CompositionBlock(2, null, 0), this)
                        if (composed === suspended) return suspended
                    } catch (t: Throwable) {
                        failure = t
                    }
                }
                // drop the view's composition context if it still points at this one
                if (ViewCompositions.compositionContextOf(view) === dispatch) {
                    view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
                }
                if (failure != null) throw failure
                return unit
            }
        }
    }
}
