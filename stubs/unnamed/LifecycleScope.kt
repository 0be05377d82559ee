/*
 * Stand-in for the lifecycle library's lifecycleScope: one scope per activity on the main
 * dispatcher, cancelled when the activity is destroyed.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope as KotlinScope

private val scopes = HashMap<Activity, KotlinScope>()

val Activity.lifecycleScope: CoroutineScope
    get() = synchronized(scopes) {
        scopes.getOrPut(this) {
            // Plain Dispatchers.Main, unlike the lifecycle library, which uses Main.immediate; a
            // scope taken after destruction stays uncancelled here, where the library cancels it
            // at once.
            KotlinScope(SupervisorJob() + Dispatchers.Main).also { scope ->
                whenDestroyed {
                    synchronized(scopes) { scopes.remove(this) }
                    scope.cancel()
                }
            }
        }.let { scopeOf(it) }
    }

/** Runs [action] once, when this activity is destroyed. */
fun Activity.whenDestroyed(action: () -> Unit) {
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            if (activity !== this@whenDestroyed) return
            unregisterActivityLifecycleCallbacks(this)
            action()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    })
}
