/*
 * Stand-ins for the coroutine library's dispatcher holders under the names the bodies use, and a
 * runner that starts a body in a context without waiting for it.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope as KotlinScope

object DispatcherDefaults {
    val holder: Dispatchers get() = Dispatchers
}

object BackgroundDispatcher {
    val instance: CoroutineDispatcher get() = Dispatchers.IO
}

object ContextRunner {
    /** Starts [block] in a new scope over [context] and returns at once. */
    fun runWith(context: CoroutineContext, block: TwoArgFunction): Job =
        KotlinScope(context).launch { callIn(this, block) }
}
