package unnamed

/** The caller's press tracker (case 1): told of the first down, then of its release. */
interface PressTracker {
    fun onDown()
    fun onUp()
}

/** The caller's source of items (case 2): the next item, or null at the end. */
interface ItemSource {
    fun invoke(): Any?
}

/** The caller's guard (case 3): the action runs only when it gives no blocker (null). */
interface PressGuard {
    fun blocker(): Any?
}

/** The caller's action (case 3). */
interface PressAction {
    fun invoke(): Any?
}
