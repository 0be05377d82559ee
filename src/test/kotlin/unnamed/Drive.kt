package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A completion that records what it receives. */
class Recorder(private val context: CoroutineContext = EmptyCoroutineContext) : Continuation {
    val received = mutableListOf<Any?>()
    override fun getContext() = context
    override fun resumeWith(result: Any?) {
        received += result
    }
}

/** Invokes [body] with [arg] and a fresh [Recorder]: what invoke returned, and the recorder. */
fun drive(body: TwoArgFunction, arg: Any?, context: CoroutineContext = EmptyCoroutineContext): Pair<Any?, Recorder> {
    val recorder = Recorder(context)
    return body.invoke(arg, recorder) to recorder
}

val SUSPENDED: Any = CoroutineSingletons.COROUTINE_SUSPENDED
