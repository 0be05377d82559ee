/*
 * Runs one of five different two-argument suspend lambdas in a single continuation class, chosen by
 * caseId, each as a hand-written state machine inside invokeSuspend. invoke calls create, which
 * builds a fresh instance carrying the captured firstArg and secondArg plus the new receiver, and
 * then drives it from label 0. Before every suspending call a case stores what it needs (scope,
 * saved values) in receiver or firstArg and sets label, so a later invokeSuspend can restore its
 * locals from those fields and jump back to the right step. Cases 0, 1, 3 and the fallback case all
 * work on an AwaitPointerEventScope receiver and its PointerEventPass passes; case 2 pulls items
 * from an ItemSource and hands each to a SequenceScope.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

/**
 * secondArg is fixed at construction, while firstArg is mutable because cases 1 and 2 overwrite it
 * with state that has to outlive a suspension.
 */
class SuspendLambdaSwitch(firstArg: Any?, secondArg: Any?, completion: Continuation?, @JvmField val caseId: Int) : SuspendLambda(2, completion), TwoArgFunction {
    @JvmField
    var label: Int = 0
    @JvmField
    var receiver: Any? = null
    @JvmField
    var firstArg: Any? = firstArg
    @JvmField
    val secondArg: Any? = secondArg

    /**
     * Leaves firstArg null, which cases 1 and 2 rely on because they fill firstArg themselves.
     */
    constructor(secondArg: Any?, completion: Continuation?, caseId: Int) : this(null, secondArg, completion, caseId)

    /**
     * Only case 2 places the receiver in firstArg rather than in receiver, since that case has no
     * AwaitPointerEventScope scope.
     */
    override fun create(receiver: Any?, completion: Continuation?): Continuation {
        when (caseId) {
            0 -> return SuspendLambdaSwitch(firstArg, secondArg, completion, 0).also { it.receiver = receiver }
            1 -> return SuspendLambdaSwitch(secondArg, completion, 1).also { it.receiver = receiver }
            2 -> return SuspendLambdaSwitch(secondArg, completion, 2).also { it.firstArg = receiver }
            3 -> return SuspendLambdaSwitch(firstArg, secondArg, completion, 3).also { it.receiver = receiver }
        }
        // Any caseId outside 0 to 3 is rebuilt with 4, which lands in the else branch of
        // invokeSuspend.
        return SuspendLambdaSwitch(firstArg, secondArg, completion, 4).also { it.receiver = receiver }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Every invoke runs a brand new instance, so label always starts at 0 and no state leaks
        // between calls.
        return (create(p1, p2 as Continuation?) as SuspendLambdaSwitch).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val unit = Unit
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED

        when (caseId) {
            // Case 0 repeatedly runs the TwoArgFunction in secondArg on the scope, then waits on
            // awaitAllPointersUp with the Final pass, for as long as the context is active.
            0 -> {
                val context = firstArg as CoroutineContext
                val scope: AwaitPointerEventScope
                var cancellation: CancellationException? = null
                var step: Int
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        scope = receiver as AwaitPointerEventScope
                        step = 1
                    }
                    1 -> {
                        scope = receiver as AwaitPointerEventScope
                        // A CancellationException surfacing on resume is caught just like one
                        // thrown by the call, so both paths reach step 0.
                        try {
                            CoroutineHelpers.throwOnFailure(result)
                            step = 2
                        } catch (e: CancellationException) {
                            cancellation = e
                            step = 0
                        }
                    }
                    2 -> {
                        scope = receiver as AwaitPointerEventScope
                        try {
                            CoroutineHelpers.throwOnFailure(result)
                            step = 1
                        } catch (e: CancellationException) {
                            cancellation = e
                            step = 0
                        }
                    }
                    // Label 3 is the resume after the extra wait that follows a caught
                    // cancellation.
                    3 -> {
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        step = 1
                    }
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                // In this loop, step 1 runs the block, step 2 waits on awaitAllPointersUp, and step
                // 0 (falling out of the when) handles a caught cancellation.
                while (true) {
                    when (step) {
                        1 -> {
                            // An inactive context ends the lambda normally with unit instead of
                            // throwing.
                            if (!context.isActive) return unit
                            try {
                                val block = secondArg as TwoArgFunction
                                receiver = scope
                                label = 1
                                if (block.invoke(scope, this) == suspended) return suspended
                                step = 2
                            } catch (e: CancellationException) {
                                cancellation = e
                                step = 0
                            }
                            continue
                        }
                        2 -> {
                            receiver = scope
                            try {
                                label = 2
                                // After the wait, control returns to step 1, so the block keeps
                                // re-running until the context goes inactive.
                                if (awaitAllPointersUp(scope, PointerEventPass.Final, this) == suspended) return suspended
                                step = 1
                            } catch (e: CancellationException) {
                                cancellation = e
                                step = 0
                            }
                            continue
                        }
                    }

                    // a cancelled step is rethrown unless the context is still active
                    if (!context.isActive) throw cancellation!!

                    // With the context still active, a cancellation only costs one extra wait
                    // before the block is retried; step 1 then checks the context again.
                    receiver = scope
                    label = 3
                    if (awaitAllPointersUp(scope, PointerEventPass.Final, this) == suspended) return suspended
                    step = 1
                }
            }
            1 -> {
                // Case 1 takes a PointerInputChange from awaitFirstDown, calls tracker.onDown(),
                // then reads Main-pass events until none of their changes matches down.id with
                // pressed set, and finally calls tracker.onUp().
                val tracker = secondArg as PressTracker
                val scope: AwaitPointerEventScope
                val down: PointerInputChange
                var event: Any? = null
                var step: Int
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        scope = receiver as AwaitPointerEventScope
                        receiver = scope
                        label = 1
                        val first = awaitFirstDown(scope, this, 2)
                        if (first == suspended) return suspended
                        down = first as PointerInputChange
                        // tracker.onDown() runs once, after the first PointerInputChange arrives,
                        // whether awaitFirstDown returned it directly or it came back through
                        // resume at label 1.
                        tracker.onDown()
                        step = 0
                    }
                    1 -> {
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        down = result as PointerInputChange
                        tracker.onDown()
                        step = 0
                    }
                    2 -> {
                        down = firstArg as PointerInputChange
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        event = result
                        step = 1
                    }
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                loop@ while (true) {
                    if (step != 0) {
                        // For example, changes [{id=down.id, pressed=true}, {id=other}] restart the wait at
                        // step 0, while [{id=down.id, pressed=false}] or an empty list fall through to
                        // tracker.onUp().
                        val changes = (event as PointerEvent).changes
                        val size = changes.size
                        for (index in 0 until size) {
                            val change = changes[index] as PointerInputChange
                            // keep waiting while the first pointer is still down
                            if (change.id == down.id && change.pressed) {
                                step = 0
                                continue@loop
                            }
                        }
                        tracker.onUp()
                        return unit
                    }
                    receiver = scope
                    // firstArg is reused to keep down across the suspension, because locals do not
                    // survive it.
                    firstArg = down
                    label = 2
                    event = scope.awaitPointerEvent(PointerEventPass.Main, this)
                    if (event == suspended) return suspended
                    step = 1
                }
            }
            2 -> {
                // Case 2 hands every non-null value from the ItemSource in secondArg to collector.yield and
                // stops at the first null; for example, a, b, null sends a, then b, then returns
                // unit.
                var last: Any? = null
                val collector: SequenceScope
                var step: Int
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        // The collector sits in firstArg because create puts this case's receiver
                        // there.
                        collector = firstArg as SequenceScope
                        step = 0
                    }
                    1 -> {
                        last = receiver
                        collector = firstArg as SequenceScope
                        CoroutineHelpers.throwOnFailure(result)
                        step = 1
                    }
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                while (true) {
                    if (step != 0) {
                        // At step 1, last is null only after ItemSource returned null, which ends the
                        // loop; an item handed on restarts fetching at step 0.
                        if (last == null) break
                        step = 0
                    } else {
                        val next = (secondArg as ItemSource).invoke()
                        if (next != null) {
                            firstArg = collector
                            receiver = next
                            label = 1
                            // When collector.yield suspends, the next item is fetched only after a
                            // resume at label 1; when it returns at once, the loop goes on.
                            if (collector.yield(next, this) == suspended) return suspended
                            last = next
                            step = 1
                            continue
                        }
                        last = null
                        step = 1
                    }
                }
                return unit
            }
            3 -> {
                // Case 3 awaits a PointerInputChange via awaitFirstDown on the Main pass, passes
                // it to awaitRelease on the Initial pass, and uses the Boolean result to decide
                // whether to invoke the PressAction in secondArg.
                val released: Any?
                if (label == 0 || label == 1) {
                    val scope: AwaitPointerEventScope
                    val first: Any?
                    if (label == 0) {
                        CoroutineHelpers.throwOnFailure(result)
                        scope = receiver as AwaitPointerEventScope
                        receiver = scope
                        label = 1
                        first = awaitFirstDown(scope, PointerEventPass.Main, this)
                        if (first == suspended) return suspended
                    } else {
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        first = result
                    }
                    val down = first as PointerInputChange
                    // receiver is cleared because nothing after awaitRelease needs the scope, even on
                    // resume at label 2.
                    receiver = null
                    label = 2
                    released = awaitRelease(scope, down, PointerEventPass.Initial, this)
                    if (released == suspended) return suspended
                } else if (label == 2) {
                    CoroutineHelpers.throwOnFailure(result)
                    released = result
                } else {
                    ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                    return null
                }

                // The PressAction runs only when awaitRelease returned false and the PressGuard in
                // firstArg gives null from e().
                if (!(released as Boolean) && (firstArg as PressGuard).blocker() == null) {
                    (secondArg as PressAction).invoke()
                }
                return unit
            }
            else -> {
                // The fallback case sets target.element to LongPressResult.Released of the first
                // change, to LongPressResult.Success, or to LongPressResult.Canceled, depending on
                // the changes in successive events.
                val target = secondArg as Ref.ObjectRef<Any?>
                val cancelResult = LongPressResult.Canceled
                val scope: AwaitPointerEventScope
                var finalEvent: Any? = null
                var event: Any? = null
                var step: Int
                when (label) {
                    0 -> {
                        CoroutineHelpers.throwOnFailure(result)
                        scope = receiver as AwaitPointerEventScope
                        step = 0
                    }
                    1 -> {
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        event = result
                        step = 1
                    }
                    2 -> {
                        scope = receiver as AwaitPointerEventScope
                        CoroutineHelpers.throwOnFailure(result)
                        finalEvent = result
                        step = 2
                    }
                    else -> {
                        ErrorReporter.report("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                loop@ while (true) {
                    when (step) {
                        0 -> {
                            // The pass is read from firstArg on every round, so each loop waits on
                            // the same PointerEventPass.
                            val pass = firstArg as PointerEventPass
                            receiver = scope
                            label = 1
                            event = scope.awaitPointerEvent(pass, this)
                            if (event == suspended) return suspended
                            step = 1
                        }
                        1 -> {
                            val pointerEvent = event as PointerEvent
                            val changes = pointerEvent.changes
                            val size = changes.size
                            for (index in 0 until size) {
                                if (!changedToUp(changes[index] as PointerInputChange)) {
                                    // An event whose classification equals 2 sets
                                    // LongPressResult.Success before any per-change check.
                                    if (pointerEvent.classification == 2) {
                                        target.element = LongPressResult.Success
                                        return unit
                                    }
                                    val count = changes.size
                                    for (other in 0 until count) {
                                        val change = changes[other] as PointerInputChange
                                        // Any consumed change, or one for which isOutOfBounds holds
                                        // given scope.area.size and scope.extendedTouchPadding(),
                                        // ends with LongPressResult.Canceled.
                                        if (change.isConsumed() ||
                                            isOutOfBounds(change, scope.area.size, scope.extendedTouchPadding())) {
                                            target.element = cancelResult
                                            return unit
                                        }
                                    }
                                    receiver = scope
                                    label = 2
                                    // Otherwise the Final pass is awaited before deciding whether
                                    // to keep looping.
                                    finalEvent = scope.awaitPointerEvent(PointerEventPass.Final, this)
                                    if (finalEvent == suspended) return suspended
                                    step = 2
                                    continue@loop
                                }
                            }
                            // Reached only when every change satisfies changedToUp, and it records the
                            // first change.
                            target.element = LongPressResult.Released(changes[0] as PointerInputChange)
                            return unit
                        }
                        else -> {
                            // A Final-pass event with any consumed change ends with
                            // LongPressResult.Canceled; otherwise step 0 waits for the next event
                            // on the original pass.
                            val changes = (finalEvent as PointerEvent).changes
                            val size = changes.size
                            for (index in 0 until size) {
                                if ((changes[index] as PointerInputChange).isConsumed()) {
                                    target.element = cancelResult
                                    return unit
                                }
                            }
                            step = 0
                        }
                    }
                }
            }
        }
    }
}
