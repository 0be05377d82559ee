/*
 * Stand-in for the coroutine library's entry points in compiled shape: the bridge runs a real
 * suspend function on a compiled-shape Continuation and calls a compiled-shape body from real
 * suspend code; each helper below is kotlinx-coroutines through that bridge.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation as KotlinContinuation
import kotlinx.coroutines.CoroutineScope as KotlinScope

/** A kotlin continuation that forwards to [c], failures as [Failure]. */
fun asKotlin(c: Continuation): KotlinContinuation<Any?> = object : KotlinContinuation<Any?> {
    override val context: CoroutineContext get() = c.getContext()
    override fun resumeWith(result: Result<Any?>) = c.resumeWith(result.getOrElse { Failure(it) })
}

/** A compiled-shape continuation that resumes the kotlin continuation [k]. */
fun asCompiled(k: KotlinContinuation<Any?>): Continuation = object : Continuation {
    override fun getContext(): CoroutineContext = k.context
    override fun resumeWith(result: Any?) =
        if (result is Failure) k.resumeWithException(result.exception) else k.resume(result)
}

/** Runs the suspend [block] on [c]: its value, or the suspended marker and [c] resumed later. */
fun runSuspend(c: Continuation, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(asKotlin(c))

/** Calls a compiled-shape body from suspend code, waiting while it is suspended. */
suspend fun callBody(body: (Continuation) -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { k -> body(asCompiled(k.intercepted())) }

/** The project's scope over a real scope's context. */
fun scopeOf(scope: KotlinScope): CoroutineScope = object : CoroutineScope {
    override fun getCoroutineContext(): CoroutineContext = scope.coroutineContext
}

/** Calls [block] with the project's scope over [scope]. */
suspend fun callIn(scope: KotlinScope, block: TwoArgFunction): Any? =
    callBody { k -> block.invoke(scopeOf(scope), k) }

object CoroutineHelpers {
    fun throwOnFailure(result: Any?) = rethrowFailure(result)

    fun withTimeoutOrNull(ms: Long, block: TwoArgFunction, c: Continuation): Any? =
        runSuspend(c) { kotlinx.coroutines.withTimeoutOrNull(ms) { callIn(this, block) } }

    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: TwoArgFunction, flags: Int): Job =
        Coroutines.launch(scope, context, start, block, flags)
}

object ResultSupport {
    fun throwOnFailure(result: Any?) = rethrowFailure(result)

    fun runWithTimeout(ms: Long, block: TwoArgFunction, c: Continuation): Any? =
        CoroutineHelpers.withTimeoutOrNull(ms, block, c)
}

object Delays {
    fun delay(ms: Long, c: Continuation): Any? = runSuspend(c) { kotlinx.coroutines.delay(ms) }
}

object CoroutineBuilders {
    fun withContext(context: CoroutineContext, block: TwoArgFunction, c: Continuation): Any? =
        runSuspend(c) { kotlinx.coroutines.withContext(context) { callIn(this, block) } }

    fun coroutineScope(block: TwoArgFunction, c: Continuation): Any? =
        runSuspend(c) { kotlinx.coroutines.coroutineScope { callIn(this, block) } }
}

object Coroutines {
    /** Launches [block] in [scope]; a null context or start takes the default (the flags say which). */
    @Suppress("UNUSED_PARAMETER")
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: TwoArgFunction, flags: Int): Job =
        KotlinScope(scope.getCoroutineContext()).launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) {
            callIn(this, block)
        }

    fun isActive(scope: CoroutineScope): Boolean = scope.getCoroutineContext().isActive
}
