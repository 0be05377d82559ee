/*
 * Stand-ins for the standard library's compiled helpers: ye0.q0 is a list's last element, mt2.f
 * keeps a float within a range.
 */
package unnamed

object ye0 {
    fun q0(list: List<*>): Any? = list.last()
}

object mt2 {
    fun f(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
