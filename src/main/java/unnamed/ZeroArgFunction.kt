/*
 * A function type with no parameters, called through the invoke operator to return an R.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

public interface ZeroArgFunction<R> : FunctionBase<R> {
    public operator fun invoke(): R
}
