package xyz.dalmeno.gomovies

import android.app.Application
import androidx.work.Configuration
import io.paperdb.Paper

/**
 * The application: opens the key/value store that the settings and the remote config live in, and
 * gives WorkManager its configuration when the new-title job is first scheduled.
 */
class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
