/*
 * Marker function type taking nine inputs and producing one result.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

public interface NineArgFunction<in P1, in P2, in P3, in P4, in P5, in P6, in P7, in P8, out R> : FunctionBase<R>
