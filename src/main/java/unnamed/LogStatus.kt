package unnamed

/** The state of the request a log line tells of; NONE is the fallback for an unknown stored status. */
enum class LogStatus {
    STARTED,
    IN_PROGRESS,
    COMPLETE,
    FAILED,
    NONE,
}
