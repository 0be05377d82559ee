package unnamed

/** Hands each observed value to [fn]. */
class ObserverAdapter(private val fn: UnaryFunction, val kind: Int) : ValueObserver {
    override fun onChanged(value: Any?) {
        fn.invoke(value)
    }
}
