/*
 * Handles the favourite action from new-anime notifications by marking the Anime carried in the
 * "anime" extra as a favourite in the local database.
 */
package xyz.dalmeno.gomovies.job

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.Anime
import unnamed.AnimeDatabase

class FavouriteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent, or a missing extra, is ignored.
        if (intent != null && context != null) {
            val anime = intent.getParcelableExtra<Anime?>("anime")
            if (anime != null) {
                AnimeDatabase.getInstance(context).setFavourite(anime, true)
            }
        }
    }

    companion object
}
