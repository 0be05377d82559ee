package unnamed

/** The scope a query runs in, supplied by the caller; the bodies only pass it on. */
interface QueryScope
