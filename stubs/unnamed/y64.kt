/*
 * Stand-in for the coroutine library's activity test of a context: kotlinx's CoroutineContext.isActive.
 */
package unnamed

import kotlinx.coroutines.isActive

object y64 {
    /** True when [context] has no job, or its job is active. */
    fun I(context: jr0): Boolean = context.isActive
}
