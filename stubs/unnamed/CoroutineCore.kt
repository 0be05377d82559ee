/*
 * Stand-in for the coroutine runtime in the shape that compiled suspend lambdas have: a
 * continuation takes the raw result (or a Failure), a SuspendLambda runs its state machine in
 * invokeSuspend and hands the outcome to its completion.
 */
package unnamed

import android.util.Log
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A continuation in compiled shape: [resumeWith] takes the raw value or a [Failure]. */
interface Continuation {
    fun getContext(): CoroutineContext
    fun resumeWith(result: Any?)
}

/** A resumed failure: the continuation rethrows [exception]. */
class Failure(@JvmField val exception: Throwable) {
    override fun toString(): String = "Failure($exception)"
}

/**
 * Base of the coroutine bodies: [resumeWith] runs [invokeSuspend] and, unless it suspended,
 * hands the value (or the thrown exception as a [Failure]) to the completion.
 */
abstract class SuspendLambda(val arity: Int, private val completion: Continuation?) : Continuation {
    open fun create(value: Any?, completion: Continuation?): Continuation =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun getContext(): CoroutineContext = completion?.getContext() ?: EmptyCoroutineContext

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (t: Throwable) {
            Failure(t)
        }
        if (outcome !== CoroutineSingletons.COROUTINE_SUSPENDED) completion?.resumeWith(outcome)
    }
}

interface TwoArgFunction {
    fun invoke(p1: Any?, p2: Any?): Any?
}

interface UnaryFunction {
    fun invoke(p1: Any?): Any?
}

object CoroutineSingletons {
    @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/** Rethrows the exception of a [Failure]; any other value passes. */
internal fun rethrowFailure(result: Any?) {
    if (result is Failure) throw result.exception
}

object ErrorReporter {
    fun report(message: String) {
        Log.e("ErrorReporter", message)
    }
}

object Errors {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
    fun noWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
}

object UnreachableCode {
    fun fail(): Nothing = throw IllegalStateException("unreachable code")
}

object Failures {
    fun unreachable(): Nothing = UnreachableCode.fail()
}

/** The scope that bodies receive: its context. */
interface CoroutineScope {
    fun getCoroutineContext(): CoroutineContext
    fun coroutineContext(): CoroutineContext = getCoroutineContext()
}

object ContextKeys {
    @JvmField val INTERCEPTOR: CoroutineContext.Key<ContinuationInterceptor> = ContinuationInterceptor.Key
}
