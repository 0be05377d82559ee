package unnamed

import kotlin.coroutines.Continuation
import kotlin.time.Duration

/** The caller's clock: each call returns a Duration or the suspended marker. */
interface TimeSource {
    val delayStrategy: DelayStrategy
    fun waitFor(duration: Duration, continuation: Continuation<Any?>): Any?
}

/** The caller's delay rules: each call returns a Duration or the suspended marker. */
interface DelayStrategy {
    fun nextDelay(elapsed: Duration, continuation: Continuation<Any?>): Any?
    fun adjust(total: Duration, left: Duration, continuation: Continuation<Any?>): Any?
}
