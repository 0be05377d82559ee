/*
 * Stand-ins for the UI toolkit's pointer input: l85 is the scope a gesture runs in (events per
 * dispatch pass, the input area, the touch padding), m14 the passes, l14 an event and s14 one
 * pointer's change; sm0, na5 and a71 are the waits built on them (all pointers up, the first down,
 * the end of one press), vs2 compares pointer ids, changedToUp and isOutOfBounds test a change (went up, out of
 * bounds), and pa4 holds a gesture's outcome: dw2 (cancelled), ew2 (released) or fw2 (firm press).
 */
package unnamed

/** The scope of a pointer-input gesture, implemented by the host that dispatches the events. */
interface l85 {
    /** Suspends until the next event is dispatched on [pass]: the [l14], or the suspended marker. */
    fun b(pass: m14, completion: Continuation): Any?

    /** The input area. */
    val l: Area

    /** The extra touch padding around the area, a packed Size. */
    fun i(): Long

    /** The last event delivered. */
    val currentEvent: l14

    interface Area {
        /** The area's size, a packed IntSize (width in the high 32 bits, height in the low 32). */
        val E: Long
    }
}

/** The dispatch passes of one event. */
enum class m14 { Initial, Main, Final }

/** A pointer event: its changes, one per pointer, and its classification (2 is a firm press). */
class l14(@JvmField val a: List<s14>, @JvmField val c: Int)

/** One pointer's change: its id, whether it is pressed now and was before, its position (a packed Offset). */
class s14(
    @JvmField val a: Long,
    @JvmField val d: Boolean,
    @JvmField val previousPressed: Boolean,
    @JvmField val position: Long,
    @JvmField var consumed: Boolean
) {
    fun b(): Boolean = consumed
}

/** The next event on [pass], from suspend code. */
private suspend fun l85.awaitEvent(pass: m14): l14 = callBody { b(pass, it) } as l14

/** Whether every change of [event] is a new press that nobody consumed. */
private fun isFirstDown(event: l14): Boolean = event.a.all { it.d && !it.previousPressed && !it.b() }

object sm0 {
    /** Waits on [pass] until no pointer is pressed; at once when none is pressed now. */
    fun k(scope: l85, pass: m14, completion: Continuation): Any? = runSuspend(completion) {
        if (scope.currentEvent.a.any { it.d }) {
            do {
                val event = scope.awaitEvent(pass)
            } while (event.a.any { it.d })
        }
        Unit
    }
}

object na5 {
    /** Waits on [pass] for an event whose changes are all new, unconsumed presses: its first change. */
    fun c(scope: l85, pass: m14, completion: Continuation): Any? = runSuspend(completion) {
        var event = scope.awaitEvent(pass)
        while (!isFirstDown(event)) event = scope.awaitEvent(pass)
        event.a[0]
    }

    /** The same wait on the Main pass; [flags] is the default-argument mask (the pass left at its default). */
    @Suppress("UNUSED_PARAMETER")
    fun b(scope: l85, completion: Continuation, flags: Int): Any? = c(scope, m14.Main, completion)
}

object a71 {
    /**
     * Waits on [pass] until the press of [down] ends: true when its pointer is released unconsumed,
     * false when its change is consumed or the pointer is gone.
     */
    fun a(scope: l85, down: s14, pass: m14, completion: Continuation): Any? = runSuspend(completion) {
        while (true) {
            val change = scope.awaitEvent(pass).a.firstOrNull { it.a == down.a }
            if (change == null || change.b()) return@runSuspend false
            if (!change.d) return@runSuspend true
        }
    }
}

object vs2 {
    /** Whether two pointer ids are the same. */
    fun o(a: Any?, b: Any?): Boolean = a == b
}

/** Whether [change] went up: it was pressed, is no longer, and nobody consumed it. */
fun changedToUp(change: s14): Boolean = !change.b() && change.previousPressed && !change.d

/**
 * Whether [change] lies outside the area of [size] (a packed IntSize) grown on each side by
 * [padding] (a packed Size). The position, a packed Offset, packs x and y as a Size packs width and
 * height.
 */
fun isOutOfBounds(change: s14, size: Long, padding: Long): Boolean {
    val x = Size.width(change.position)
    val y = Size.height(change.position)
    val padWidth = Size.width(padding)
    val padHeight = Size.height(padding)
    val width = (size shr 32).toInt()
    val height = size.toInt()
    return x < -padWidth || x > width + padWidth || y < -padHeight || y > height + padHeight
}

/** Where a gesture leaves its outcome. */
class pa4 {
    @JvmField
    var h: Any? = null
}

/** The cancelled outcome. */
class dw2 private constructor() {
    companion object {
        @JvmField val a = dw2()
    }
}

/** The released outcome: the first change that went up. */
class ew2(@JvmField val a: s14)

/** The firm-press outcome. */
class fw2 private constructor() {
    companion object {
        @JvmField val a = fw2()
    }
}
