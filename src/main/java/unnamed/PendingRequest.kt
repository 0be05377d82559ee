package unnamed

import kotlinx.coroutines.sync.Mutex

/**
 * A request waiting for its state's value: whoever suspends on it sets [continuation], and a
 * resume hands it the value under [mutex].
 */
class PendingRequest(val listener: RequestListener?, val tag: Any?, val state: MutableStateHolder) {
    val mutex = Mutex()
    var lastValue: Any? = null
    var continuation: Continuation? = null
}

typealias PendingCall = PendingRequest

/** Hears what happens to a request, supplied by the caller. */
interface RequestListener {
    fun onEvent(request: PendingRequest, event: RequestEvent, tag: Any?)
}
