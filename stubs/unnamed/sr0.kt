/*
 * Stand-in for the coroutine library's scope under its short name: kotlinx's CoroutineScope itself.
 */
package unnamed

typealias sr0 = kotlinx.coroutines.CoroutineScope
