/*
 * Waits a fixed delay, then writes the same value to the source and to one of the target's two
 * slots, chosen by variant.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayThenAssign(
    private val source: AssignSource,
    private val value: AssignValue,
    private val target: AssignTarget,
    private val variant: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends without blocking the thread.
        delay(assignDelay)
        source.set(value)
        // variant 0 stores into the primary slot, every other variant into the secondary one
        when (variant) {
            0 -> target.value = value
            else -> target.secondaryValue = value
        }
    }
}
