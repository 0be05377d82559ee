package unnamed

/** The store the stored log records come from; the log mapping only takes it to pick its mode. */
class LogStore
