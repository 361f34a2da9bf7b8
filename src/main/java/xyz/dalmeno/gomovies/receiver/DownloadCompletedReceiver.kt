/*
 * Posts a notification when a download run by the platform DownloadManager finishes. On each
 * broadcast, onReceive reads the download id from the intent and queries DownloadManager for that
 * download's title and description. It then makes sure the download channel exists through
 * createNotificationChannel and posts a notification that opens MainActivity when tapped. The
 * download id serves as both the notification id and the pending intent's request code.
 */
package xyz.dalmeno.gomovies.receiver

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.view.home.MainActivity

class DownloadCompletedReceiver : BroadcastReceiver() {

    /**
     * Registers the channel that onReceive posts to, under the same string resource id the builder
     * uses; onReceive calls it before every notification.
     */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            context.getString(R.string.id_channel_download),
            context.getString(R.string.title_channel_download),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && context != null) {
            // A missing extra gives 0, which is then used as the query's filter id.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query()
            query.setFilterById(id)
            val cursor = downloadManager.query(query)
            // An id with no matching row posts nothing, and the cursor is closed on both paths.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                val body = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
                createNotificationChannel(context)
                // The text reads "title - description". The pending intent's request code is the
                // download id, so each download keeps its own tap intent; the flag is
                // FLAG_IMMUTABLE from Android 12 (S) up and FLAG_UPDATE_CURRENT below it.
                val builder = NotificationCompat.Builder(context, context.getString(R.string.id_channel_download))
                        .setAutoCancel(true)
                        .setColorized(true)
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_done_white_24dp)
                        .setStyle(NotificationCompat.BigTextStyle()
                                .setBigContentTitle(context.getString(R.string.download_done))
                                .bigText("$title - $body"))
                        .setContentIntent(PendingIntent.getActivity(context, id.toInt(), Intent(context, MainActivity::class.java), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT))
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Using the download id as the notification id gives each download its own
                // notification, and a repeat broadcast for the same id replaces it.
                notificationManager.notify(id.toInt(), builder.build())
            }
            cursor.close()
        }
    }
}
