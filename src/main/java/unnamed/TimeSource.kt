package unnamed

import kotlin.coroutines.Continuation

/** The caller's clock: each call returns a jr5 or the suspended marker. */
interface TimeSource {
    val delayStrategy: DelayStrategy
    fun waitFor(duration: Long, continuation: Continuation<Any?>): Any?
}

/** The caller's delay rules: each call returns a jr5 or the suspended marker. */
interface DelayStrategy {
    fun nextDelay(elapsed: Long, continuation: Continuation<Any?>): Any?
    fun adjust(total: Long, left: Long, continuation: Continuation<Any?>): Any?
}
