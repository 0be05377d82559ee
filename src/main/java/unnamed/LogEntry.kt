package unnamed

/** One debug log line as the log screen shows it, mapped from a stored [LogRecord]. */
data class LogEntry(
    val timestamp: Long,
    val sequenceId: Long,
    val tag: String,
    val message: String,
    val threadInfo: String?,
    val source: LogSource,
    val status: LogStatus,
    val level: LogLevel,
    val extra: String?,
    val flagged: Boolean,
)
