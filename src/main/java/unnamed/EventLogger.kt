/*
 * Logs each app event at info level as category/name, kind and extra, through one shared instance.
 */
package unnamed

import android.util.Log

/** The app's event log. */
class EventLogger {
    fun logEvent(category: String, name: String, kind: EventKind, extra: Any?) {
        Log.i("EventLogger", "$category/$name ($kind) $extra")
    }

    companion object {
        val instance: EventLogger = EventLogger()
    }
}

enum class EventKind { DEFAULT }
