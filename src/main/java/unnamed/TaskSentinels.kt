package unnamed

internal object TaskSentinels {
    val REMOVED_TASK: Symbol = Symbol("REMOVED_TASK")
    val CLOSED_EMPTY: Symbol = Symbol("CLOSED_EMPTY")

    fun nanoTimeToMillis(timeNanos: Long): Long = timeNanos / 1_000_000L

    fun millisToNanoTime(timeMillis: Long): Long {
        // Zero or negative durations map to 0.
        if (timeMillis <= 0L) return 0L
        // Large inputs saturate at Long.MAX_VALUE instead of being multiplied.
        if (timeMillis >= 0x8637bd05af6L) return Long.MAX_VALUE
        return timeMillis * 1_000_000L
    }
}
