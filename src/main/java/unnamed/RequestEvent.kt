package unnamed

/** What happens to a request. */
enum class RequestEvent {
    RESUMED;

    companion object {
        fun areEqual(a: Any?, b: Any?): Boolean = a == b

        /** Reloads the page of [screen]'s web view. */
        fun reloadMainScreen(screen: MainScreen) {
            screen.getWebView()?.reload()
        }
    }
}
