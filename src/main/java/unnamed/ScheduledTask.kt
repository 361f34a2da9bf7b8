package unnamed

internal abstract class ScheduledTask(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable {
    /**
     * Defaults to submission time 0 and the default task context.
     */
    constructor() : this(0L, TaskContexts.defaultContext)
}
