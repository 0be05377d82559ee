/*
 * Feeds values through LogEntryMapper's modes and compares what reaches the downstream collector.
 * Packed sizes and constraints become ImageSize, lists of LogRecord become lists of LogEntry, and
 * a ValueHolder is unwrapped.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LogEntryMapperTest {
    /**
     * Wraps a collector that records into out, emits each value in order inside runBlocking, and
     * returns what arrived.
     */
    private fun received(vararg values: Any?, mapper: (FlowCollector<Any?>) -> LogEntryMapper): List<Any?> {
        val out = mutableListOf<Any?>()
        val target = mapper(FlowCollector { out += it })
        runBlocking { values.forEach { target.emit(it) } }
        return out
    }

    /**
     * Packs the raw bits of width into the high 32 bits and the raw bits of height into the low
     * 32.
     */
    private fun size(width: Float, height: Float) =
        Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL))

    @Test
    fun packedSizeBecomesImageSize() {
        val out = received(
            size(100.4f, 50.6f), size(Float.POSITIVE_INFINITY, 20f), size(Float.NaN, Float.NaN),
            size(0.4f, 20f), size(20f, Float.NaN),
        ) { LogEntryMapper(it, 0) }
        // 100.4 by 50.6 rounds to 100 by 51, and an infinite width becomes Undefined; the last
        // three inputs yield only ORIGINAL, so two of them are dropped.
        assertEquals(listOf(ImageSize(Dimension.Pixels(100), Dimension.Pixels(51)), ImageSize(Dimension.Undefined, Dimension.Pixels(20)), ImageSize.ORIGINAL), out)
    }

    @Test
    fun packedConstraintsBecomeImageSize() {
        val out = received(
            Constraints(1L or (201L shl 33)), Constraints(3L or (301L shl 33) or (41L shl 51)),
            Constraints(1L or (1L shl 33) or (41L shl 48)),
        ) { LogEntryMapper(it, 1) }
        // Three packed values yield two sizes, so one of them is dropped.
        assertEquals(listOf(ImageSize(Dimension.Pixels(200), Dimension.Undefined), ImageSize(Dimension.Pixels(300), Dimension.Pixels(40))), out)
    }

    @Test
    fun logRecordsBecomeOneEntryList() {
        val records = listOf(
            LogRecord(5, 1, "net", "GET /", "main", "CONSOLE", "bogus", LogLevel.WARNING.key, "x", true),
            LogRecord(6, 2, "net", "done", null, null, "COMPLETE", "loud", null, false),
        )
        val out = received(records, emptyList<LogRecord>()) { LogEntryMapper(it, LogStore()) }
        // Unknown status and level strings map to NONE, and a null source maps to NATIVE; an empty
        // list stays an empty list.
        assertEquals(
            listOf(
                listOf(
                    LogEntry(5, 1, "net", "GET /", "main", LogSource.CONSOLE, LogStatus.NONE, LogLevel.WARNING, "x", true),
                    LogEntry(6, 2, "net", "done", null, LogSource.NATIVE, LogStatus.COMPLETE, LogLevel.NONE, null, false),
                ),
                emptyList<LogEntry>(),
            ),
            out,
        )
    }

    @Test
    fun holderValueIsEmittedAndNullHolderEmitsNull() {
        assertEquals(listOf("x", null), received(ValueHolder("x"), null) { LogEntryMapper(it, 7) })
    }
}
