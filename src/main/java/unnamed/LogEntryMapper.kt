/*
 * Converts values before passing them to a downstream collector, and mode picks the conversion.
 * Modes 0 and 1 read a width and height out of a packed Long and emit a ImageSize of two Dimension dimensions,
 * but emit nothing when a side fails its check. Mode 2 maps a LogRecord list to LogEntry objects,
 * falling back to default enum values. Any other mode forwards the value inside a ValueHolder, or
 * null.
 */
package unnamed

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector

class LogEntryMapper(
    val collector: FlowCollector<Any?>,
    val mode: Int
) : FlowCollector<Any?> {

    /**
     * Fixes mode 2, the LogRecord list conversion.
     */
    constructor(collector: FlowCollector<Any?>, store: LogStore) : this(collector, 2)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val packed = (value as Size).packedValue
                val undefined: Dimension = Dimension.Undefined
                var mapped: Any? = null
                // Both packed floats are NaN
                if (packed == 9205357640488583168L) {
                    mapped = ImageSize.ORIGINAL
                } else {
                    // Both sides must be at least 0.5, so a NaN side or a value such as 0.4 leaves
                    // mapped null and nothing is emitted.
                    if (Size.width(packed) >= 0.5f && Size.height(packed) >= 0.5f) {
                        val width = Size.width(packed)
                        // An infinite width becomes the undefined dimension instead of going
                        // through roundToInt.
                        val widthDimension: Dimension = if (!width.isInfinite() && !width.isNaN()) {
                            Dimension.Pixels(Size.width(packed).roundToInt())
                        } else {
                            undefined
                        }
                        val height = Size.height(packed)
                        val heightDimension: Dimension = if (!height.isInfinite() && !height.isNaN()) {
                            Dimension.Pixels(Size.height(packed).roundToInt())
                        } else {
                            undefined
                        }
                        mapped = ImageSize(widthDimension, heightDimension)
                    }
                }
                if (mapped != null) {
                    collector.emit(mapped)
                }
            }

            1 -> {
                val packed = (value as Constraints).value
                val undefined: Dimension = Dimension.Undefined
                var mapped: Any? = null
                // The low two bits pick a layout: shift is 0, 2, 3 or 5 for kind 0 to 3, so kind 3
                // gives 1*3 + (1 shl 1) = 5.
                val kind = (3L and packed).toInt()
                val shift = ((kind and 2) shr 1) * 3 + ((kind and 1) shl 1)
                // Width is a field of shift+13 bits from bit 33, and height is a field of 18-shift
                // bits from bit shift+46; with shift 2 that is 15 bits at 33 and 16 at 48. A side
                // counts as empty when its field equals 1.
                val widthEmpty = (((packed shr 33).toInt() and ((1 shl (shift + 13)) - 1)) - 1) == 0
                val heightEmpty = ((((1 shl (18 - shift)) - 1) and (packed shr (shift + 46)).toInt()) - 1) == 0
                if (!widthEmpty && !heightEmpty) {
                    // Each side is tested separately, so one dimension can be undefined while the
                    // other is set.
                    val widthDimension: Dimension =
                        if (Constraints.hasBoundedWidth(packed)) Dimension.Pixels(Constraints.maxWidth(packed)) else undefined
                    val heightDimension: Dimension =
                        if (Constraints.hasBoundedHeight(packed)) Dimension.Pixels(Constraints.maxHeight(packed)) else undefined
                    mapped = ImageSize(widthDimension, heightDimension)
                }
                if (mapped != null) {
                    collector.emit(mapped)
                }
            }

            2 -> {
                // Unmatched source and status strings fall back to NATIVE and NONE.
                val entries = (value as List<LogRecord>).map { record ->
                    LogEntry(
                        timestamp = record.timestamp,
                        sequenceId = record.id,
                        tag = record.tag,
                        message = record.message,
                        threadInfo = record.thread,
                        source = when (record.source) {
                            "INBOUND" -> LogSource.INBOUND
                            "OUTBOUND" -> LogSource.OUTBOUND
                            "CONSOLE" -> LogSource.CONSOLE
                            else -> LogSource.NATIVE
                        },
                        status = when (record.status) {
                            "STARTED" -> LogStatus.STARTED
                            "IN_PROGRESS" -> LogStatus.IN_PROGRESS
                            "COMPLETE" -> LogStatus.COMPLETE
                            "FAILED" -> LogStatus.FAILED
                            else -> LogStatus.NONE
                        },
                        level = when {
                            // The keys are checked in order and the first match wins; no match
                            // gives NONE.
                            record.level == LogLevel.DEBUG.key -> LogLevel.DEBUG
                            record.level == LogLevel.INFO.key -> LogLevel.INFO
                            record.level == LogLevel.WARNING.key -> LogLevel.WARNING
                            record.level == LogLevel.ERROR.key -> LogLevel.ERROR
                            record.level == LogLevel.TIP.key -> LogLevel.TIP
                            else -> LogLevel.NONE
                        },
                        extra = record.extra,
                        flagged = record.flagged
                    )
                }
                // The whole list goes out as one value, so empty input emits an empty list.
                collector.emit(entries)
            }

            else -> {
                // A null holder emits null rather than being skipped.
                val holder = value as ValueHolder?
                collector.emit(holder?.value)
            }
        }
    }
}
