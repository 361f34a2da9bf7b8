/*
 * A function type of ten input parameters and result R, extending FunctionBase.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

public interface Function10<in p1, in p2, in p3, in p4, in p5, in p6, in p7, in p8, in p9, in p10, out R> : FunctionBase<R>
