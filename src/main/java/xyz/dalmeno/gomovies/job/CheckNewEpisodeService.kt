/*
 * Declares a bare Service subclass whose only override is onBind.
 */
package xyz.dalmeno.gomovies.job

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CheckNewEpisodeService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        TODO("not implemented")
    }
}
