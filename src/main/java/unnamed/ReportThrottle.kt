package unnamed

import kotlinx.coroutines.sync.Mutex

/** Counts the debug records written, under [mutex], so that every tenth one starts a report. */
object ReportThrottle {
    val mutex: Mutex = Mutex()
    var counter: Int = 0
}
