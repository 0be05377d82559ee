/*
 * Runs one of six suspend jobs chosen by an integer kind fixed at construction, reading its
 * arguments from three untyped slots that the constructors fill. The public constructors decide
 * which slots are set, and run() casts them back to the types that kind expects. Several jobs
 * share locked state with other code through mutexes: a process-wide report counter, a pending
 * request's continuation and a channel's sync lock.
 */
package unnamed

import com.web2native.feature_debugger_reporting.debug_screen.data.local.DebugInfoDB
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers

/**
 * Slot layout per kind: kind 5 uses all three slots, kinds 2 and 3 read only slot3, and kinds 0, 1
 * and 4 read slot2 and slot3.
 */
class SuspendTask private constructor(
    private val kind: Int,
    private var slot1: Any?,
    private var slot2: Any?,
    private val slot3: Any?,
) {

    constructor(session: AppSession, name: String, context: RequestContext) : this(5, session, name, context)

    /**
     * Fills only slot3, which suits kinds 2 and 3.
     */
    constructor(target: Any?, kind: Int) : this(kind, null, null, target)

    /**
     * Stores the arguments in slot2 and slot3, as kinds 0, 1 and 4 expect.
     */
    constructor(first: Any?, second: Any?, kind: Int) : this(kind, null, first, second)

    // receiver is only used by kind 3, the others ignore it
    suspend fun run(receiver: Any?) {
        when(kind){
            4 -> runAppSession(slot2 as AppSession, slot3 as String)
            3 -> runCache(receiver as SuspendPredicate, slot3 as LockedState)
            2 -> runPending(slot3 as PendingCall);
            1 -> runDebugInfo(slot2 as DebugInfoDB, slot3 as LogRecord);
            0 -> runHooks(slot2 as ActionWithHooks, slot3 as SuspendAction);
            else -> runRequest(slot1 as AppSession, slot2 as String, slot3 as RequestContext)
        }

    }

    /**
     * A failure in beforeAction or in the action is held back so afterAction always runs; the held
     * failure is rethrown afterwards.
     */
    private suspend fun runHooks(hooks: ActionWithHooks, action: SuspendAction) {
        var failure: Throwable? = null
        try {
            hooks.beforeAction?.invoke()
            action.perform(hooks)
        } catch (e: Throwable) {
            failure = e
        }
        hooks.afterAction?.invoke()
        if (failure != null) {
            throw failure
        }
    }

    private suspend fun runDebugInfo(db: DebugInfoDB, record: LogRecord) {
        try {
            val dao = db.debugInfoDao()
            // A failed database write is only printed, so the throttle counter below still
            // advances.
            DatabaseRunner.perform(dao.database, false, true, DaoCall(12, dao, record))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val mutex = ReportThrottle.mutex
        var shouldReport = 0
        // The count and the every-tenth check happen under one lock, so two records can't both see
        // the same count. If the counter goes from 9 to 10, this call reports.
        mutex.lock()
        try {
            ReportThrottle.counter++
            // every tenth record triggers a report
            if (ReportThrottle.counter % 10 == 0) {
                shouldReport = 1
            }

        } finally {
            mutex.unlock(null)
        }
        if (shouldReport != 0) {
            val holder: Dispatchers = DispatcherDefaults.holder
            // The report is started after the mutex is released, so the lock is not held while the
            // report is handed off.
            ContextRunner.runWith(BackgroundDispatcher.instance, ReportFlow(db, null));
        }
    }

    private suspend fun runPending(call: PendingCall) {
        val request = call as PendingRequest
        val listener = request.listener
        // The listener is told before the lock is taken, so it runs even while another holder has
        // the mutex.
        listener?.onEvent(request, RequestEvent.RESUMED, request.tag)
        val mutex = request.mutex
        mutex.lock()
        try {
            request.lastValue = request.state.getValue()
            request.continuation?.resumeWith(request.state.getValue())
            // Clearing the continuation means a later run finds null and does not resume it again.
            request.continuation = null
        } finally {
            mutex.unlock(null)
        }
    }

    private suspend fun runCache(predicate: SuspendPredicate, tracker: LockedState) {
        if (predicate.test()) {
            return
        }
        val state = tracker.state as ChannelState
        val syncLock = state.syncLock
        // syncLock lets only one sync run at a time. state.lock only guards reading counts and
        // observed.
        syncLock.lock()
        var changeKinds: Array<ChangeKind>? = null
        try {
            state.syncing = true
            state.lock.withLock {
                if (state.dirty) {
                    state.dirty = false
                    val tableCount = state.counts.size
                    val kinds = arrayOfNulls<ChangeKind?>(tableCount)
                    var changed = false
                    var i = 0
                    while (i < tableCount) {
                        // If counts is [2, 0] and observed is [false, false], the result is [ADD,
                        // NO_OP] and observed becomes [true, false].
                        val connected = state.counts[i] > 0
                        if (connected != state.observed[i]) {
                            state.observed[i] = connected
                            kinds[i] = if (connected) ChangeKind.ADD else ChangeKind.REMOVE
                            changed = true
                        } else {
                            kinds[i] = ChangeKind.NO_OP
                        }
                        i += 1
                    }
                    if (changed) {
                        // The loop fills every index, so no nulls remain. The array is kept only
                        // if some index changed.
                        changeKinds = kinds.requireNoNulls()
                    }
                }
            }
        } catch (e: Throwable) {
            syncLock.unlock()
            throw e
        }
        try {
            val changeKinds = changeKinds
            if (changeKinds != null && changeKinds.isNotEmpty()) {
                // Dispatch runs outside state.lock but still under syncLock, so counts can change
                // meanwhile while no second sync can start.
                predicate.dispatch(DispatchMode.IMMEDIATE, ChangeNotifier(changeKinds, tracker, predicate, null))
            }
        } catch (e: Throwable) {
            state.syncing = false
            syncLock.unlock()
            throw e
        }
        state.syncing = false
        syncLock.unlock()
    }

    private suspend fun runAppSession(session: AppSession, url: String) {
        val request = HttpRequest(session.context, session.settings)
        // The request runs only when there is a pending result: the safe call skips execute
        // otherwise. Clearing the result afterwards keeps a later run from completing it again.
        session.pendingResult?.complete(request.execute(url))
        session.pendingResult = null
    }

    private suspend fun runRequest(session: AppSession, name: String, context: RequestContext) {
        val handler = session.settings.requestHandler
        // Without a handler, the call does nothing.
        handler?.handle(name, context)
    }

}
