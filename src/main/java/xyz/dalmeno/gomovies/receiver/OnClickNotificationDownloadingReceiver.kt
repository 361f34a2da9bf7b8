/*
 * When the downloading notification is clicked, opens the system's downloads screen by starting an
 * activity for the VIEW_DOWNLOADS action.
 */
package xyz.dalmeno.gomovies.receiver

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import unnamed.Logger

class OnClickNotificationDownloadingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            try {
                val i = Intent("android.intent.action.VIEW_DOWNLOADS")
                // NEW_TASK is needed because a receiver's context is not an activity. If no app
                // handles the action, the ActivityNotFoundException is logged.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                Logger.logException(e)
            }
        }
    }
}
