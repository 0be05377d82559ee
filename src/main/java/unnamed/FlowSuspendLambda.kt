/*
 * Two suspend bodies work over one LockedState store, chosen by caseIndex and stepped through a
 * state label. Case 1 asks a predicate whether it is done. If it is, the result is an empty set.
 * Otherwise it dispatches a fresh case-0 instance with IMMEDIATE mode. Case 0 collects the store
 * in the query scope it receives as its argument and returns that result. An SQLException during
 * dispatch, or one delivered on resume, becomes the empty set.
 */
package unnamed

import android.database.SQLException

public class FlowSuspendLambda(
    @JvmField val store: LockedState,
    completion: Continuation?,
    @JvmField val caseIndex: Int
) : SuspendLambda(2, completion), TwoArgFunction
{
    @JvmField var state: Int = 0
    @JvmField var receiver: Any? = null

    // Both cases copy store and take value as receiver. Any index other than 0 becomes 1.
    override fun create(value: Any?, completion: Continuation?): Continuation {
        when (caseIndex) {
            0 -> {
                val lambda = FlowSuspendLambda(store, completion, 0)
                lambda.receiver = value
                return lambda
            }
            else -> {
                val lambda = FlowSuspendLambda(store, completion, 1)
                lambda.receiver = value
                return lambda
            }
        }
    }

    override fun invoke(value: Any?, continuation: Any?): Any? {
        val unit = Unit
        return (create(value, continuation as Continuation?) as FlowSuspendLambda).invokeSuspend(unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        val suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        when (caseIndex) {
            0 -> {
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
                    // The collect result, or the suspended marker, goes straight back to the
                    // caller.
                    outcome = store.collect(receiver as QueryScope, this)
                }
                return outcome
            }

            else -> {
                val predicate: SuspendPredicate
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            // A resume in state 2 returns the dispatched result, or the empty set
                            // if an SQLException was delivered.
                            try {
                                CoroutineHelpers.throwOnFailure(outcome)
                                return outcome
                            } catch (e: SQLException) {
                                return EmptySets.INSTANCE
                            }
                        }
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    predicate = receiver as SuspendPredicate
                    CoroutineHelpers.throwOnFailure(outcome)
                } else {
                    CoroutineHelpers.throwOnFailure(outcome)
                    predicate = receiver as SuspendPredicate
                    // The predicate stays in receiver, so a resume in state 1 can read it back.
                    receiver = predicate
                    state = 1
                    outcome = predicate.isDone(this)
                    if (outcome === suspended) return suspended
                }
                if (outcome as Boolean) {
                    return EmptySets.INSTANCE
                }
                // a database failure yields an empty result
                try {
                    val inner = FlowSuspendLambda(store, null, 0)
                    // receiver is cleared before dispatch because a resume in state 2 never reads
                    // it. The inner instance has no completion and gets its scope through create
                    // when invoked.
                    receiver = null
                    state = 2
                    outcome = predicate.dispatch(DispatchMode.IMMEDIATE, inner, this)
                    if (outcome === suspended) return suspended
                } catch (e: SQLException) {
                    return EmptySets.INSTANCE
                }
                return outcome
            }
        }
    }
}
