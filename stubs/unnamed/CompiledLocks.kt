/*
 * Stand-in for the coroutine library's mutex and job handles in compiled shape: a lock whose
 * lock takes a continuation (and tryLock), a block run under it, and a
 * job kept with its value. kotlinx-coroutines does the work through the bridge.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A lock that can be released. */
interface Unlockable {
    fun unlock(owner: Any?)
}

/** A mutex in compiled shape: lock returns Unit when it is free, else the suspended marker. */
class SuspendMutex(@JvmField val mutex: Mutex = Mutex()) : Unlockable {
    fun lock(c: Continuation): Any? = runSuspend(c) { mutex.lock(null) }

    /** Takes the lock for [owner] when it is free: true when it was taken. */
    fun tryLock(owner: Any?): Boolean = mutex.tryLock(owner)

    override fun unlock(owner: Any?) = mutex.unlock(owner)
}

object MutationSupport {
    /** Runs block under the lock and returns its result; the lock is released however it ends. */
    fun mutate(mutex: SuspendMutex, block: UnaryFunction, c: Continuation): Any? = runSuspend(c) {
        mutex.mutex.withLock { callBody { k -> block.invoke(k) } }
    }
}

/** A running job and the value it works with. */
class JobWithValue(@JvmField val job: Job, @JvmField val value: Any?)
