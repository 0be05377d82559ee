/*
 * Stand-in for the coroutine library's flow in compiled shape: flow builds a cold flow whose
 * collect runs a two-argument block (collector, continuation), and NopCollector is the collector that
 * drops every value.
 */
package unnamed

fun flow(block: TwoArgFunction): SourceFlow = object : SourceFlow {
    override fun collect(collector: FlowCollector, c: Continuation): Any? = block.invoke(collector, c)
}

object NopCollector : FlowCollector {
    override fun emit(value: Any?, c: Continuation): Any? = Unit
}
