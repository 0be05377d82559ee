/*
 * Stand-in for the database library's transaction marker: the context element that says a
 * transaction runs, holding the interceptor it runs on.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class TransactionElement(val interceptor: ContinuationInterceptor) : CoroutineContext.Element {
    override val key: CoroutineContext.Key<TransactionElement> get() = KEY

    companion object {
        @JvmField val KEY = object : CoroutineContext.Key<TransactionElement> {}
    }
}
