/*
 * Stand-in for the coroutine library's flow in compiled shape: ft4.H builds a cold flow whose
 * collect runs a two-argument block (collector, continuation), and rt0.k is the collector that
 * drops every value.
 */
package unnamed

object ft4 {
    fun H(block: TwoArgFunction): SourceFlow = object : SourceFlow {
        override fun collect(collector: Collector, c: Continuation): Any? = block.invoke(collector, c)
    }
}

object rt0 {
    @JvmField val k: FlowCollector = object : FlowCollector {
        override fun emit(value: Any?, c: Continuation): Any? = Unit
    }
}
