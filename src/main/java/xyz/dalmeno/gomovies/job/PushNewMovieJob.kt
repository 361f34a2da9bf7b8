/*
 * Runs as a WorkManager job that may start CheckNewAnimeService and then enqueues its own next
 * run, forming a self-rescheduling chain tagged "PushNewMovieJob". doWork decides whether to push,
 * scheduleWork skips enqueuing when a run is already queued or pushes are disabled, and
 * computeOffsetToSchedule picks the delay from the time of day.
 */
package xyz.dalmeno.gomovies.job

import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit
import unnamed.DeviceState
import unnamed.PushPreferences
import unnamed.getLastUsedApp

class PushNewMovieJob(private val ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    // Due once more than a day has passed since the app was last used
    private fun isPushDue() = System.currentTimeMillis() - getLastUsedApp() > 24 * 3600 * 1000

    /**
     * Every branch reschedules; pushed true after starting the service moves the next run to
     * tomorrow noon, while false picks the next slot today.
     */
    override fun doWork(): Result {
        if (DeviceState.isReady(ctx)) {
            if (isPushDue()) {
                ctx.startService(Intent(ctx, CheckNewAnimeService::class.java))
                scheduleWork(ctx, true)
            } else {
                scheduleWork(ctx, false)
            }
        } else {
            scheduleWork(ctx, false)
        }
        // Always reports success, so WorkManager never retries; the next run comes only from
        // scheduleWork.
        return Result.success()
    }

    companion object {
        fun scheduleWork(context: Context, pushed:Boolean) {
            val workManager = WorkManager.getInstance(context)
            // get() blocks the calling thread until WorkManager answers the tag query.
            val noneEnqueued = workManager.getWorkInfosByTag("PushNewMovieJob").get().none { it.state == WorkInfo.State.ENQUEUED }
            // Enqueues only when no work with the tag is waiting to run (the running one, which
            // reschedules itself, does not count) and pushes are enabled.
            if (!(!noneEnqueued
                    || !PushPreferences.isEnabled(context))) {
                // A one-time request lets each run set its own delay; the tag is what the enqueued
                // check above looks for.
                val workRequest = OneTimeWorkRequest.Builder(PushNewMovieJob::class.java)
                        .setInitialDelay(computeOffsetToSchedule(pushed), TimeUnit.MILLISECONDS)
                        .addTag("PushNewMovieJob")
                        .build()
                workManager.enqueue(workRequest)
            }
        }

        // Next run: noon, hourly until 14h, 20h, hourly until 22h, otherwise tomorrow noon
        private fun computeOffsetToSchedule(pushed:Boolean): Long {
            // At 09:30 the first branch sets 12:00:00.000 today, a delay of 2.5 hours; at 16:10
            // the third branch gives 20:00, 3 h 50 min away.
            val c = Calendar.getInstance()
            if (pushed) { return delayToTomorrowNoon() }
            return when {
                c.get(Calendar.HOUR_OF_DAY) < 12 -> {
                    c.set(Calendar.HOUR_OF_DAY, 12)
                    c.set(Calendar.MINUTE, 0)
                    c.set(Calendar.SECOND, 0)
                    c.set(Calendar.MILLISECOND, 0)
                    c.timeInMillis - System.currentTimeMillis()
                }
                c.get(Calendar.HOUR_OF_DAY) < 14 -> {
                    // Between 12:00 and 13:59 runs land at the top of each hour, so a run at 13:20
                    // is followed by one at 14:00, which then waits for 20:00.
                    delayOneHour()
                }
                c.get(Calendar.HOUR_OF_DAY) < 20 -> {
                    c.set(Calendar.HOUR_OF_DAY, 20)
                    c.set(Calendar.MINUTE, 0)
                    c.set(Calendar.SECOND, 0)
                    c.set(Calendar.MILLISECOND, 0)
                    c.timeInMillis - System.currentTimeMillis()
                }
                c.get(Calendar.HOUR_OF_DAY) < 22 -> {
                    delayOneHour()
                } else -> {
                    return delayToTomorrowNoon()
                }
            }
        }

        /**
         * The day is added first, so a run at 23:00 waits 13 hours, and a push at 10:00 waits 26
         * hours rather than reaching today's noon.
         */
        private fun delayToTomorrowNoon(): Long {
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_MONTH, 1)
            c.set(Calendar.HOUR_OF_DAY, 12)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis - System.currentTimeMillis()
        }

        /**
         * Rounds up to the next full hour: at 13:20 the delay is 40 minutes, at 13:00:00.500 just
         * under an hour.
         */
        private fun delayOneHour(): Long {
            val c = Calendar.getInstance()
            c.add(Calendar.HOUR, 1)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis - System.currentTimeMillis()
        }
    }
}
