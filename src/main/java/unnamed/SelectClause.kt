package unnamed

/**
 * Immutable holder for one select clause: the object the clause belongs to, the function that
 * registers it with a select, the function that turns its raw result into the value handed back,
 * and an optional factory producing a cancellation handler from the select, parameter and internal
 * result.
 */
public class SelectClause<P, out Q> constructor(clauseObject: Any, regFunc: (clauseObject: Any, select<*>, param: Any?) -> Unit, processResFunc: (clauseObject: Any, param: Any?, clauseResult: Any?) -> Any?, onCancellationConstructor: ((select<*>, param: Any?, internalResult: Any?) -> (Throwable) -> Unit)? = null) : SelectClauseWithParam<P, Q> {

    public val clauseObject: Any

    public val regFunc: (clauseObject: Any, select<*>, param: Any?) -> Unit

    public val processResFunc: (clauseObject: Any, param: Any?, clauseResult: Any?) -> Any?

    public val onCancellationConstructor: ((select<*>, param: Any?, internalResult: Any?) -> (Throwable) -> Unit)?

    override fun registrationFunction(): (clauseObject: Any, select<*>, param: Any?) -> Unit
    {
        return regFunc
    }

    override fun processResultFunction(): (clauseObject: Any, param: Any?, clauseResult: Any?) -> Any?
    {
        return processResFunc
    }

    /**
     * All four properties are assigned only here from the constructor arguments; the two override
     * methods return the stored functions unchanged.
     */
    init
    {
        this.clauseObject = clauseObject
        this.regFunc = regFunc
        this.processResFunc = processResFunc
        this.onCancellationConstructor = onCancellationConstructor
    }
}
