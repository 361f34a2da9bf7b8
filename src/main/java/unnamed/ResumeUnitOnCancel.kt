package unnamed

class ResumeUnitOnCancel(private val continuation: Continuation<Unit>) : CancellationHandler() {
    override fun invoke(cause: Throwable?) = onCancel(cause)
    /**
     * Cancellation resumes the continuation successfully with Unit, never with the cause.
     */
    override fun onCancel(cause: Throwable?) { continuation.resumeWith(Result.success(Unit)) }
}
