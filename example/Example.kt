/*
 * A caller of the library: drives two jobs that need no Android host and prints what they return.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=example.ExampleKt -Dexec.classpathScope=test
 */
package example

import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import unnamed.BitIndexSource
import unnamed.DelayStrategy
import unnamed.DurationAccumulator
import unnamed.TimeSource
import unnamed.indexSequence
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/** Runs a real suspend block on the continuation a body hands over. */
private fun answer(continuation: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation)

fun main() {
    val indices = object : BitIndexSource {
        override val upperBits = 1L
        override val lowerBits = 5L
        override val bitOffset = 10L
        override val extraIndices = listOf(3L, 99L)
    }
    println("indexSequence: " + indices.indexSequence().toList())

    // A clock whose waits really suspend: 50 ns to the next tick, 20 ns waited, 5 ns adjustment.
    val clock = object : TimeSource, DelayStrategy {
        override val delayStrategy: DelayStrategy get() = this
        override fun nextDelay(elapsed: Duration, continuation: Continuation<Any?>) = answer(continuation) { 50.nanoseconds }
        override fun waitFor(duration: Duration, continuation: Continuation<Any?>) =
            answer(continuation) { delay(10); 20.nanoseconds }
        override fun adjust(total: Duration, left: Duration, continuation: Continuation<Any?>) = answer(continuation) { 5.nanoseconds }
    }
    @Suppress("UNCHECKED_CAST")
    val accumulate = DurationAccumulator(clock, null) as suspend (Any?) -> Any?
    println("DurationAccumulator from 100: " + runBlocking { accumulate(100.nanoseconds) })
}
