/*
 * Stand-in for the coroutine library's job in the shape the bodies call it: a kotlinx Job that
 * a body cancels, or whose children it awaits.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

/** Cancels the job; a cause that is no CancellationException is wrapped in one. */
fun Job.cancelChild(cause: Throwable?) =
    cancel(cause as? CancellationException ?: cause?.let { CancellationException(it.message, it) })

/** Waits until every child of the job has ended. */
fun Job.awaitChildren(c: Continuation): Any? = runSuspend(c) { children.forEach { it.join() } }
