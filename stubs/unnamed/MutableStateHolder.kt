/*
 * Stand-in for the UI toolkit's mutable state: one value cell, read and written by name.
 * gv3 is the same cell.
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

typealias gv3 = MutableStateHolder
