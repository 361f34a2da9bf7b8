package unnamed

/**
 * A clause object together with its registration, result-processing and cancellation functions.
 */
public class SelectClause2<Q>(
    override val clauseObject: Any,
    override val regFunc: (Any, SelectInstance<*>, Any?) -> Unit,
    override val processResFunc: (Any?, Any?, Any?) -> Any?,
    override val onCancellationConstructor: ((SelectInstance<*>, Any?, Any?) -> (Throwable) -> Unit)?
) : QueryBase<Q>
