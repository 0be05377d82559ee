package unnamed

/** How long DelayThenAssign waits before it assigns, in milliseconds. */
const val assignDelay: Long = 100L

/** The caller's value that DelayThenAssign hands on. */
interface AssignValue

/** The caller's source that hears the value. */
interface AssignSource {
    fun set(value: AssignValue)
}

/** The caller's target with its two slots. */
interface AssignTarget {
    var value: AssignValue?
    var secondaryValue: AssignValue?
}
