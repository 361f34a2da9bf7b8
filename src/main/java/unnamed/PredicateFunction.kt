/*
 * A single-argument function that also exposes a Boolean test method.
 */
package unnamed

internal interface PredicateFunction<P, R> : (P) -> R {
    fun test(p: P): Boolean
}
