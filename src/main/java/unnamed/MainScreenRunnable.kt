package unnamed

import android.util.Log

/** Work posted after the main screen's setup: mode 0 handles the startup items, mode 1 the deferred value. */
class MainScreenRunnable(private val screen: MainScreen, private val mode: Int) : Runnable {
    override fun run() {
        val config = screen.config()
        if (mode == 0) {
            config.startupItems?.forEach { Log.d("MainScreenRunnable", "startup item $it") }
        } else if (config.deferredValue == null) {
            Log.d("MainScreenRunnable", "deferred value still missing")
        }
    }
}
