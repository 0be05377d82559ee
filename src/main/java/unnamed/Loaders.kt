package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Values loaded by key: each key's source runs once and its result is kept. */
object Loaders {
    private val loaded = HashMap<String, Any?>()
    private val lock = Mutex()

    /** The value kept under [key], or [source]'s result, kept under [key] from then on. */
    suspend fun load(key: String, source: suspend () -> Any?): Any? = lock.withLock {
        if (loaded.containsKey(key)) loaded[key] else source().also { loaded[key] = it }
    }
}
