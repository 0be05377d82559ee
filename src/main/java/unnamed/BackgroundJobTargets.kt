package unnamed

import okio.BufferedSink

/** Brings something up to date (BackgroundJob kind 0). */
interface Syncer {
    suspend fun sync()
}

/** A journal flushed and compacted under [lock] (BackgroundJob kind 1); flushPending and compact may throw IOException. */
interface JournalWriter {
    val lock: Any
    val initialized: Boolean
    val closed: Boolean
    val size: Int
    var flushFailed: Boolean
    var rebuildFailed: Boolean
    var sink: BufferedSink
    fun flushPending()
    fun compact()
}

/** A journal flushed and compacted under its own monitor (BackgroundJob kind 2); flushPending and compact may throw IOException. */
interface BackupJournalWriter {
    val initialized: Boolean
    val closed: Boolean
    val size: Int
    var flushFailed: Boolean
    var compactFailed: Boolean
    var sink: BufferedSink
    fun flushPending()
    fun compact()
}

/** Refreshes something (BackgroundJob kind 3). */
interface Refresher {
    suspend fun refresh()
}

/** A screen state whose value becomes the current screen (BackgroundJob kind 4). */
interface ScreenState {
    val value: Any?
}

/** A value to load by key from a source, keeping the result (BackgroundJob kind 6). */
interface Loader {
    val key: String
    val source: suspend () -> Any?
    var result: Any?
}

/** A suspending block taking a flag (BackgroundJob kind 8). */
interface SuspendBlock {
    suspend fun invoke(flag: Boolean)
}

/** Cleans up (BackgroundJob's other kinds). */
interface Cleanup {
    fun invoke()
}
