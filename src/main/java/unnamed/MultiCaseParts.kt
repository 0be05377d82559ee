package unnamed

import kotlin.jvm.internal.Ref

/** The event case 1 posts on every refresh. */
enum class RefreshEvent { INSTANCE }

/** The options of an advertising-info request. */
enum class RequestDefaults { NONE }

/** Case 15 awaits its pending result through case 0, which has the same constructor. */
typealias AwaitResultBlock = MultiCaseSuspendLambda

/** The child that case 0 launches beside its await, and the composition block: it waits until it is cancelled. */
@Suppress("UNUSED_PARAMETER")
class ScopeBlock(arity: Int, completion: Continuation?) : TwoArgFunction {
    constructor(arity: Int, completion: Continuation?, kind: Int) : this(arity, completion)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        runSuspend(p2 as Continuation) { kotlinx.coroutines.awaitCancellation() }
}

/**
 * The collector cases 6 and 10 hand to the shared state: kind 8 keeps the latest value in
 * [first] (a Ref.ObjectRef<Any?>); both hand each value on to [downstream].
 */
class CaseCollector(val kind: Int, val first: Any?, val downstream: Any?) : FlowCollector {
    override fun emit(value: Any?, c: Continuation): Any? {
        if (kind == 8) (first as Ref.ObjectRef<Any?>).element = value
        return (downstream as FlowCollector).emit(value, c)
    }
}

/** A subscription to [source] (case 9). */
class Subscriptions(val source: SubscriptionSource) {
    companion object {
        fun from(source: SubscriptionSource): Subscriptions = Subscriptions(source)
    }
}

/** The callback of an advertising-info request: kind 10 completes [target] with the answer. */
class ResultCallback(val kind: Int, val target: Any?) {
    fun onResult(value: Any?) {
        if (kind == 10) (target as CompletableResult).complete(value)
    }
}
