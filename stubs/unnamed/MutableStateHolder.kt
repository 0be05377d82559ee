/*
 * Stand-in for the UI toolkit's mutable state: one value cell, read and written by name.
 */
package unnamed

open class MutableStateHolder(initial: Any? = null) {
    @Volatile private var value: Any? = initial

    fun getValue(): Any? = value

    fun setValue(value: Any?) {
        this.value = value
    }

    fun floatValue(): Float = (getValue() as Number).toFloat()
}
