/*
 * Stand-in for the database library's transaction mode.
 */
package unnamed

enum class DispatchMode {
    IMMEDIATE
}
