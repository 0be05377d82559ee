/*
 * Stand-in for a coroutine mutex in compiled shape: b is tryLock, taking the lock for owner
 * when it is free.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class gj3 {
    private val mutex = Mutex()

    fun b(owner: Any?): Boolean = mutex.tryLock(owner)
}
