/*
 * Stand-in for the standard library's empty set, under the name the bodies use.
 */
package unnamed

object EmptySets {
    val INSTANCE: Set<Any?> get() = emptySet()
}
