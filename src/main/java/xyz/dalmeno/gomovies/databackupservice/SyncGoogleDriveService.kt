/*
 * Handles each start on the io pool. It gets an OAuth token for the app-data scope, then either
 * writes the exported tables as one JSON file or reads that file back and imports each table.
 * Every start, handled or not, ends with stopSelf(startId). Because of that, the service stops
 * only once the most recent start has finished. Work still running when the service is destroyed
 * is disposed.
 */
package xyz.dalmeno.gomovies.databackupservice

import android.accounts.Account
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import io.reactivex.Completable
import org.json.JSONObject
import unnamed.AndroidSchedulers
import unnamed.AnimeDatabase
import unnamed.CompositeDisposable
import unnamed.Logger
import unnamed.Schedulers

/**
 * Backs the user's data (favourites, recent plays and episode progress, subscriptions, search
 * keywords) up to the app's folder on the Google Drive account the user signed in with
 * (SYNC_TO_GOOGLE_DRIVE), or restores it from there (SYNC_FROM_GOOGLE_DRIVE), then stops. Without
 * a signed-in account there is nothing to sync with, and it stops at once.
 */
class SyncGoogleDriveService : Service() {
    /**
     * Holds each running sync so that onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Null when no account has signed in.
        val account = GoogleSignIn.getLastSignedInAccount(this)?.account
        // A missing or unknown action is ended at once, like a missing account.
        if (account == null || (action != ACTION_SYNC_TO_GOOGLE_DRIVE && action != ACTION_SYNC_FROM_GOOGLE_DRIVE)) {
            stopSelf(startId)
            // With START_NOT_STICKY, the system does not restart the service with a null intent if
            // it kills the process.
            return START_NOT_STICKY
        }
        // sync blocks on the network and the database, so it runs on the io pool. Its outcome is
        // handled on the main thread.
        disposables.add(Completable.fromAction { sync(action, account) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stopSelf(startId) }, {
                // A failure is only logged, then stops the service the same way a success does.
                Logger.log(it)
                stopSelf(startId)
            }))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun sync(action: String, account: Account) {
        // getToken blocks and can throw, for example when the user must still grant consent. The
        // exception reaches the error handler above.
        val drive = DriveAppData(GoogleAuthUtil.getToken(this, account, "oauth2:$SCOPE_DRIVE_APPDATA"))
        val database = AnimeDatabase.getInstance(this)
        if (action == ACTION_SYNC_TO_GOOGLE_DRIVE) {
            val backup = JSONObject()
                .put("favourites", database.exportFavourites())
                .put("recent_plays", database.exportRecentPlays())
                .put("recent_episode_plays", database.exportRecentEpisodePlays())
                .put("subscribes", database.exportSubscribes())
                .put("keywords", database.exportKeywords())
            // write updates the first file of that name in the folder, or creates the file if none
            // exists.
            drive.write(BACKUP_FILE, backup.toString())
        } else {
            // When there is no backup file, there is nothing to restore. The return ends sync
            // normally, and the service stops as it would on success.
            val backup = JSONObject(drive.read(BACKUP_FILE) ?: return)
            // A key missing from the backup is passed to the import as "[]". This way, a backup
            // that lacks one table still restores the others.
            database.importFavourites(backup.optString("favourites", "[]"))
            database.importRecentPlays(backup.optString("recent_plays", "[]"))
            database.importRecentEpisodePlays(backup.optString("recent_episode_plays", "[]"))
            database.importSubscribes(backup.optString("subscribes", "[]"))
            database.importKeywords(backup.optString("keywords", "[]"))
        }
    }

    companion object {
        const val ACTION_SYNC_TO_GOOGLE_DRIVE = "xyz.wmfall.animetv.action.SYNC_TO_GOOGLE_DRIVE"
        const val ACTION_SYNC_FROM_GOOGLE_DRIVE = "xyz.wmfall.animetv.action.SYNC_FROM_GOOGLE_DRIVE"
        const val SCOPE_DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"
        private const val BACKUP_FILE = "backup.json"
    }
}
