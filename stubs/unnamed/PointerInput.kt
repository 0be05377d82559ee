/*
 * Stand-ins for the UI toolkit's pointer input: AwaitPointerEventScope is the scope a gesture runs
 * in (events per dispatch pass, the input area, the touch padding), PointerEventPass the passes,
 * PointerEvent an event and PointerInputChange one pointer's change; awaitAllPointersUp,
 * awaitFirstDown and awaitRelease are the waits built on them, changedToUp and isOutOfBounds test a
 * change (went up, out of bounds), and LongPressResult is a gesture's outcome: Canceled, Released
 * or Success (a firm press).
 */
package unnamed

/** The scope of a pointer-input gesture, implemented by the host that dispatches the events. */
interface AwaitPointerEventScope {
    /** Suspends until the next event is dispatched on [pass]: the [PointerEvent], or the suspended marker. */
    fun awaitPointerEvent(pass: PointerEventPass, completion: Continuation): Any?

    /** The input area. */
    val area: Area

    /** The extra touch padding around the area, a packed Size. */
    fun extendedTouchPadding(): Long

    /** The last event delivered. */
    val currentEvent: PointerEvent

    interface Area {
        /** The area's size, a packed IntSize (width in the high 32 bits, height in the low 32). */
        val size: Long
    }
}

/** The dispatch passes of one event. */
enum class PointerEventPass { Initial, Main, Final }

/** A pointer event: its changes, one per pointer, and its classification (2 is a firm press). */
class PointerEvent(@JvmField val changes: List<PointerInputChange>, @JvmField val classification: Int)

/** One pointer's change: its id, whether it is pressed now and was before, its position (a packed Offset). */
class PointerInputChange(
    @JvmField val id: Long,
    @JvmField val pressed: Boolean,
    @JvmField val previousPressed: Boolean,
    @JvmField val position: Long,
    @JvmField var consumed: Boolean
) {
    fun isConsumed(): Boolean = consumed
}

/** The next event on [pass], from suspend code. */
private suspend fun AwaitPointerEventScope.awaitEvent(pass: PointerEventPass): PointerEvent =
    callBody { awaitPointerEvent(pass, it) } as PointerEvent

/** Whether every change of [event] is a new press that nobody consumed. */
private fun isFirstDown(event: PointerEvent): Boolean =
    event.changes.all { it.pressed && !it.previousPressed && !it.isConsumed() }

/** Waits on [pass] until no pointer is pressed; at once when none is pressed now. */
fun awaitAllPointersUp(scope: AwaitPointerEventScope, pass: PointerEventPass, completion: Continuation): Any? =
    runSuspend(completion) {
        if (scope.currentEvent.changes.any { it.pressed }) {
            do {
                val event = scope.awaitEvent(pass)
            } while (event.changes.any { it.pressed })
        }
        Unit
    }

/** Waits on [pass] for an event whose changes are all new, unconsumed presses: its first change. */
fun awaitFirstDown(scope: AwaitPointerEventScope, pass: PointerEventPass, completion: Continuation): Any? =
    runSuspend(completion) {
        var event = scope.awaitEvent(pass)
        while (!isFirstDown(event)) event = scope.awaitEvent(pass)
        event.changes[0]
    }

/** The same wait on the Main pass; [flags] is the default-argument mask (the pass left at its default). */
@Suppress("UNUSED_PARAMETER")
fun awaitFirstDown(scope: AwaitPointerEventScope, completion: Continuation, flags: Int): Any? =
    awaitFirstDown(scope, PointerEventPass.Main, completion)

/**
 * Waits on [pass] until the press of [down] ends: true when its pointer is released unconsumed,
 * false when its change is consumed or the pointer is gone.
 */
fun awaitRelease(scope: AwaitPointerEventScope, down: PointerInputChange, pass: PointerEventPass, completion: Continuation): Any? =
    runSuspend(completion) {
        while (true) {
            val change = scope.awaitEvent(pass).changes.firstOrNull { it.id == down.id }
            if (change == null || change.isConsumed()) return@runSuspend false
            if (!change.pressed) return@runSuspend true
        }
    }

/** Whether [change] went up: it was pressed, is no longer, and nobody consumed it. */
fun changedToUp(change: PointerInputChange): Boolean = !change.isConsumed() && change.previousPressed && !change.pressed

/**
 * Whether [change] lies outside the area of [size] (a packed IntSize) grown on each side by
 * [padding] (a packed Size). The position, a packed Offset, packs x and y as a Size packs width and
 * height.
 */
fun isOutOfBounds(change: PointerInputChange, size: Long, padding: Long): Boolean {
    val x = Size.width(change.position)
    val y = Size.height(change.position)
    val padWidth = Size.width(padding)
    val padHeight = Size.height(padding)
    val width = (size shr 32).toInt()
    val height = size.toInt()
    return x < -padWidth || x > width + padWidth || y < -padHeight || y > height + padHeight
}

/** A gesture's outcome. */
sealed class LongPressResult {
    /** The cancelled outcome. */
    object Canceled : LongPressResult()

    /** The released outcome: the first change that went up. */
    class Released(@JvmField val finalUpChange: PointerInputChange) : LongPressResult()

    /** The firm-press outcome. */
    object Success : LongPressResult()
}
