/*
 * Stand-in for the coroutine library's completable deferred, in the shape the bodies await it:
 * a value completed once and awaited as an Awaitable.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred

class CompletableResult : Awaitable {
    private val deferred = CompletableDeferred<Any?>()

    fun complete(value: Any?): Boolean = deferred.complete(value)

    override fun awaitResult(c: Continuation): Any? = runSuspend(c) { deferred.await() }
}

object CompletableResults {
    fun create(): CompletableResult = CompletableResult()
}
