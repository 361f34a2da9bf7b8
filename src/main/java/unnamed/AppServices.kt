package unnamed

import android.content.Context
import io.reactivex.Completable
import xyz.dalmeno.gomovies.job.PushNewMovieJob

/**
 * What the app runs in the background: start() records this use of the app (the new-movie push
 * waits for a day without use) and schedules the new-movie check, off the main thread because
 * scheduling waits for WorkManager.
 */
class AppServices private constructor(private val context: Context) {

    fun start() {
        updateLastUsedApp()
        // Errors are only logged; start() neither waits for the scheduling nor reports its
        // failure.
        Completable.fromAction { PushNewMovieJob.scheduleWork(context, false) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Logger.log(it) })
    }

    companion object {
        /**
         * Holds the application context, so an instance never keeps an activity alive.
         */
        fun get(context: Context) = AppServices(context.applicationContext)
    }
}
