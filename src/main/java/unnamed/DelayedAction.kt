// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Both modes run the same body; create() keeps mode 0 and turns any other mode into 1.
class DelayedAction(
    val source: SuspendSource,
    completion: Continuation<Any?>?,
    val mode: Int
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), Function2<Any?, Continuation<Unit>, Any?> {
    /**
     * State-machine label: 0 before the first pass, 1 once source.fetch has been started, so a
     * later resume lands in the other branch.
     */
    var step = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val marker = COROUTINE_SUSPENDED

        // On a resume at step 1, getOrThrow rethrows any failure that fetch delivered, and a
        // success value is dropped so the lambda finishes with Unit.
        if (step != 0) {
            if (step != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            result.getOrThrow()
        } else {
            result.getOrThrow()
            step = 1

            // Passing this lets fetch suspend, and returning the marker tells the caller to wait
            // for a resume instead of finishing now.
            if (source.fetch(this) == marker) {
                return marker
            }
        }
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> DelayedAction(source, completion as Continuation<Any?>, 0)
            else -> DelayedAction(source, completion as Continuation<Any?>, 1)
        }

    /**
     * Each call runs a fresh instance built by create, so step starts at 0 and this instance's
     * label is never reused.
     */
    override fun invoke(scope: Any?, completion: Continuation<Unit>): Any? =
        (create(scope, completion) as DelayedAction).invokeSuspend(Result.success(Unit))
}
