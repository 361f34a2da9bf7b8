package unnamed

internal inline fun taskLog(timer: ScheduledTask, timed: WorkQueue, message: String) {
  log(timer, timed, message)
}

/**
 * Nanoseconds rounded half away from zero into µs, ms or s, right-aligned to 6 characters. E.g.
 * 999_600 becomes "1 ms", not "1000 µs".
 */
internal fun Long.formatDuration(): String {
  val s = when {
    this <= -999_500_000 -> "${(this - 500_000_000) / 1_000_000_000} s "
    this <= -999_500 -> "${(this - 500_000) / 1_000_000} ms"
    this <= 0 -> "${(this - 500) / 1_000} \u00b5s"
    this < 999_500 -> "${(this + 500) / 1_000} \u00b5s"
    this < 999_500_000 -> "${(this + 500_000) / 1_000_000} ms"
    else -> "${(this + 500_000_000) / 1_000_000_000} s "
  }
  return String.format("%6s", s)
}

@PublishedApi
internal fun log(timer: ScheduledTask, timed: WorkQueue, message: String) {
  // The message is padded to 22 characters so task names line up.
  TaskScheduler.logger.fine("${timed.name} ${String.format("%-22s", message)}: ${timer.name}")
}
