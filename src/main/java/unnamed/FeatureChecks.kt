package unnamed

/** Decides whether a feature shows, from the screen's settings and the flag worked out for it. */
object FeatureChecks {
    @Suppress("UNUSED_PARAMETER")
    fun isEnabled(config: MainScreenConfig, flag: Boolean): Boolean = flag
}
