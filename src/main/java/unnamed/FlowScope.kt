package unnamed

/**
 * R is contravariant, so a scope accepting a supertype result can be used.
 */
internal interface FlowScope<in R> {
    infix fun SourceMarker.withScope(block: suspend () -> R)

    fun <Q> QueryBase<out Q>.collectWith(block: suspend (Q) -> R)
}
