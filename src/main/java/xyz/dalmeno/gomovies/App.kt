package xyz.dalmeno.gomovies

import android.app.Application
import io.paperdb.Paper

/** The application: opens the key/value store that the settings and the remote config live in. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
    }
}
