/*
 * Stand-in for the ad service's advertising-info plugin: there is no advertising id here, so
 * every request is answered at once with an empty map.
 */
package unnamed

@Suppress("UNUSED_PARAMETER")
class AdvertisingInfoProvider {
    fun request(plugin: String, method: String, options: RequestDefaults, callback: ResultCallback): Boolean {
        callback.onResult(emptyMap<String, Any?>())
        return true
    }

    companion object {
        @JvmField val INSTANCE = AdvertisingInfoProvider()
    }
}
