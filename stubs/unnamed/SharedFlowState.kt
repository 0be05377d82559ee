/*
 * Stand-in for the flow library's shared state in compiled shape: collecting it hands every
 * value to a compiled-shape collector and never completes.
 */
package unnamed

import kotlinx.coroutines.flow.SharedFlow

class SharedFlowState(val flow: SharedFlow<Any?>) {
    fun collect(collector: FlowCollector, c: Continuation): Any? = collectInto(this, collector, c)

    companion object {
        fun collectInto(state: SharedFlowState, collector: FlowCollector, c: Continuation): Any? =
            state.flow.asSourceFlow().collect(collector, c)
    }
}
