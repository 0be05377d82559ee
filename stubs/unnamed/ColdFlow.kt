/*
 * Stand-in for the coroutine library's flow in compiled shape: ft4.H builds a cold flow over a
 * two-argument block (collector, continuation), collect runs it through a collector, and rt0.k
 * is the collector that drops every value.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ColdFlow(private val flow: Flow<Any?>) {
    fun collect(collector: FlowCollector, c: Continuation): Any? =
        runSuspend(c) { flow.collect { value -> callBody { k -> collector.emit(value, k) } } }
}

object ft4 {
    fun H(block: TwoArgFunction): ColdFlow = ColdFlow(flow {
        val downstream = this
        val collector = object : FlowCollector {
            override fun emit(value: Any?, c: Continuation): Any? = runSuspend(c) { downstream.emit(value) }
        }
        callBody { k -> block.invoke(collector, k) }
    })
}

object rt0 {
    @JvmField val k: FlowCollector = object : FlowCollector {
        override fun emit(value: Any?, c: Continuation): Any? = Unit
    }
}
