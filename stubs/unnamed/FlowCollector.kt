/*
 * Stand-in for the flow collector in compiled shape: emit takes the value and a continuation
 * and returns a value or the suspended marker.
 */
package unnamed

interface FlowCollector {
    fun emit(value: Any?, c: Continuation): Any?
}
