/*
 * Stand-in for the time library's boxed duration: a raw count of nanoseconds, and d to add two.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class jr5(val a: Long) {
    companion object {
        fun d(x: Long, y: Long): Long =
            (x.toDuration(DurationUnit.NANOSECONDS) + y.toDuration(DurationUnit.NANOSECONDS)).inWholeNanoseconds
    }
}
