package unnamed

/** What the last download's response said about itself. */
object DownloadState {
    @Volatile
    var contentDisposition: String? = null
}
