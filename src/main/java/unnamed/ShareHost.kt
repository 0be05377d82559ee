package unnamed

import android.app.Activity
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

/** The screen a share starts from: its activity, and the sink that receives downloads. */
interface ShareHost {
    val sink: ShareSink?
    val activity: Activity
}

/** Receives a finished download: the deferred registered here is completed with the stored file's Uri. */
interface ShareSink {
    var pendingDownload: CompletableDeferred<Uri>?
}
