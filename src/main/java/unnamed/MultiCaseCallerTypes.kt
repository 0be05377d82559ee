package unnamed

import kotlin.coroutines.CoroutineContext

/** The caller's awaited value (case 0): its result, or the suspended marker and the continuation resumed later. */
interface Awaitable {
    fun awaitResult(c: Continuation): Any?
}

/** The caller's task that case 12 runs once the children are done. */
interface PendingTask {
    fun run(c: Continuation): Any?
}

/** The caller's refresher that case 1 ticks every 10 seconds. */
interface RefreshTicker {
    val flag: Boolean
    fun tick(now: Long)
    fun reset()
    fun post(event: RefreshEvent)
}

/** The caller's transform that case 4 calls with mode 1. */
interface Transformer {
    fun transform(payload: Payload, mode: Int, c: Continuation): Any?
}

/** The caller's payload, only passed on to the transform. */
interface Payload

/** The caller's view model whose shared state case 6 collects. */
interface ViewModelHolder {
    val viewState: ViewState

    interface ViewState {
        val mutex: SharedFlowState
    }
}

/** The caller's fling target (case 8). */
interface FlingTarget {
    val flinger: Flinger

    interface Flinger {
        fun fling(duration: Duration, flag: Boolean, c: Continuation): Any?
    }
}

/** The caller's listener that case 9 subscribes. */
interface ListenerImpl {
    fun subscribe(subscription: Subscriptions)
}

/** The caller's source, only wrapped in a subscription. */
interface SubscriptionSource

/** The caller's animator whose animation case 11 runs. */
interface Animator {
    val animation: Any?
}

/** The caller's release action that case 13 runs on every exit. */
interface Action {
    fun invoke()
}

/** The caller's event, only handed to the session callback (case 16). */
interface CallbackEvent

/** The caller's dispatch content (else case), also compared by identity with the view's tag. */
interface DispatchContent {
    val content: CoroutineContext
}
