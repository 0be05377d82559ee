package unnamed

/** Values loaded by key: each key's source runs once and its result is kept. */
object Loaders {
    private val loaded = HashMap<String, Any?>()

    /** The value kept under [key], or [source]'s result, kept under [key] from then on. */
    suspend fun load(key: String, source: suspend () -> Any?): Any? {
        synchronized(loaded) {
            if (loaded.containsKey(key)) return loaded[key]
        }
        val value = source()
        synchronized(loaded) { loaded[key] = value }
        return value
    }
}
