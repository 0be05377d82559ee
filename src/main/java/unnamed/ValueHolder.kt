package unnamed

/** A value handed on in a box; the mapper emits what it holds. */
class ValueHolder(@JvmField val value: Any?)
