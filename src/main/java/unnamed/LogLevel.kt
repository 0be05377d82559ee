package unnamed

/** The severity of a log line; [key] is the level string a stored record holds. NONE is the fallback. */
enum class LogLevel(val key: String) {
    DEBUG("debug"),
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
    TIP("tip"),
    NONE("none"),
}
