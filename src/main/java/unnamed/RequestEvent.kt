package unnamed

/** What happens to a request. */
enum class RequestEvent {
    RESUMED;

    companion object
}
