package unnamed

import kotlin.coroutines.Continuation

/** The caller's fetch: a value, or the suspended marker and the continuation resumed once later. */
interface SuspendSource {
    fun fetch(continuation: Continuation<Any?>): Any?
}
