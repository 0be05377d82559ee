package unnamed

/** One stored debug log line, as the debug-info table holds it. */
data class LogRecord(
    val timestamp: Long,
    val id: Long,
    val tag: String,
    val message: String,
    val thread: String?,
    val source: String?,
    val status: String?,
    val level: String?,
    val extra: String?,
    val flagged: Boolean,
)
