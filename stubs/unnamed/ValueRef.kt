/*
 * Stand-ins for the compiler's captured-variable boxes, under the names the bodies use.
 */
package unnamed

import kotlin.jvm.internal.Ref

typealias ValueRef = Ref.ObjectRef<Any?>
typealias FloatValueRef = Ref.FloatRef
typealias LongValueRef = Ref.LongRef
