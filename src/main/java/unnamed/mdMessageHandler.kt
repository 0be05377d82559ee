package unnamed

import android.view.View

/** Shows the screen's message view. */
object mdMessageHandler {
    fun show(target: View?) {
        target?.visibility = View.VISIBLE
    }
}
