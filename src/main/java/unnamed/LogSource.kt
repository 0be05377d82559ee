package unnamed

/** Where a log line came from; NATIVE is the fallback for an unknown stored source. */
enum class LogSource {
    INBOUND,
    OUTBOUND,
    CONSOLE,
    NATIVE,
}
