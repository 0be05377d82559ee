/*
 * Stand-in for the lifecycle library's LiveData and Observer: a value its producer sets, delivered
 * to each observer (the current one first) until the observing activity is destroyed.
 */
package unnamed

import android.app.Activity

fun interface ValueObserver {
    fun onChanged(value: Any?)
}

class LiveValue {
    private var value: Any? = null
    private var set = false
    private val observers = LinkedHashMap<ValueObserver, Activity>()

    /** The current value, or null when none was set. */
    fun getValue(): Any? = value

    /** Sets the value and delivers it to every observer. */
    fun setValue(value: Any?) {
        this.value = value
        set = true
        observers.keys.toList().forEach { it.onChanged(value) }
    }

    /** Observes for [owner]'s life: the current value if set, then each later one. */
    fun observe(owner: Activity, observer: ValueObserver) {
        observers[observer] = owner
        owner.whenDestroyed { observers.remove(observer) }
        if (set) observer.onChanged(value)
    }
}
