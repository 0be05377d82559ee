/*
 * Stand-in for the standard library's sequence builder scope in compiled shape.
 */
package unnamed

/** The scope of a sequence builder, implemented by the sequence that consumes the values. */
abstract class SequenceScope {
    /**
     * Yields [value]: hands it to the consumer, keeps [completion] to resume when the next value is
     * wanted, and returns the suspended marker.
     */
    abstract fun yield(value: Any?, completion: Continuation): Any?
}
