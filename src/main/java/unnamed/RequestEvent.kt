package unnamed

import android.util.Log
import java.util.Collections

/** What happens to a request. */
enum class RequestEvent {
    RESUMED;

    companion object {
        /** The events sent so far, oldest first, as (category, screen). */
        val sent: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

        /** Sends the [category] event for [screen]: it is kept in [sent] and logged. */
        fun send(category: String, screen: String) {
            sent += category to screen
            Log.i("RequestEvent", "$category on $screen")
        }

        fun areEqual(a: Any?, b: Any?): Boolean = a == b

        /** Reloads the page of [screen]'s web view. */
        fun reloadMainScreen(screen: MainScreen) {
            screen.getWebView()?.reload()
        }
    }
}
