/*
 * Stand-in for the standard library's map copy under the name the bodies call.
 */
package unnamed

object Maps {
    fun toHashMap(map: Map<String, Any?>): HashMap<String, Any?> = HashMap(map)
}
