package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts fetching [url] off the main thread and returns. The bytes are stored in the activity's
 * cache as `<name or timestamp>.<extension>`, and the host sink's pending download is completed
 * with the file's Uri, or failed with the error, and then cleared. [toastMessage] is shown meanwhile.
 */
fun downloadMedia(url: String, activity: Activity, extension: String, name: String?, host: ShareHost, toastMessage: String) {
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show()
    }
    CoroutineScope(Dispatchers.IO).launch {
        val result = runCatching {
            val file = File(activity.cacheDir, "${name ?: System.currentTimeMillis()}.$extension")
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            Uri.fromFile(file)
        }
        val sink = host.sink ?: return@launch
        val pending = sink.pendingDownload
        sink.pendingDownload = null
        result.fold({ pending?.complete(it) }, { pending?.completeExceptionally(it) })
    }
}
