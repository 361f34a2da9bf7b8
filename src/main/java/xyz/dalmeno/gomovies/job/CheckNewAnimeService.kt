/*
 * Runs a one-shot check for a new anime and, when one is found, posts a notification for it and
 * then stops. onCreate asks the loader for anime info, loadNewAnimeSuccess follows with a details
 * request, and showNotificationFor loads the thumbnail with Glide before building the
 * notification, so each step starts only after the one before it succeeds. A null result, a failed
 * request or a failed image load ends in stopSelf, and onDestroy disposes the shared
 * CompositeDisposable so loader calls still pending are dropped.
 */
package xyz.dalmeno.gomovies.job

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import unnamed.AndroidSchedulers
import unnamed.Anime
import unnamed.CompositeDisposable
import unnamed.CustomTarget
import unnamed.DiskCacheStrategy
import unnamed.Logger
import unnamed.Schedulers
import unnamed.Transition
import unnamed.getAnimeSource
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.api.Loader
import xyz.dalmeno.gomovies.view.DetailAnimeActivity

class CheckNewAnimeService : Service() {
    /**
     * Built lazily on first access, which is the getAnimeInfo call in onCreate, from the
     * application context and the current anime source.
     */
    private val loader by lazy { Loader.createLoader(applicationContext, getAnimeSource()) }
    /**
     * Holds both loader subscriptions so onDestroy can cancel whichever one is still running.
     */
    private val disposables = CompositeDisposable()

    /** Android 12 and later require a mutability flag; these intents are never filled in later. */
    private val pendingIntentFlags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The check starts in onCreate, not onStartCommand, so a startService call while an instance
     * is already running does not begin a second check.
     */
    override fun onCreate() {
        super.onCreate()
        disposables.add(loader.getAnimeInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A null info result means there is nothing to announce, so the service stops
                    // without notifying.
                    if (it != null) {
                        loadNewAnimeSuccess(it)
                    } else {
                        stopSelf()
                    }
                }, {
                    // Errors are logged wrapped in an Exception, and a failed request still ends
                    // the service.
                    Logger.logException(Exception(it))
                    stopSelf()
                }))
    }

    /**
     * Called right before each notify; creating a channel that already exists with the same values
     * leaves it unchanged, so no duplicate channel appears.
     */
    private fun ensureChannel()
    {
        val channel = NotificationChannel(
                getString(R.string.notification_channel_new_anime),
                getString(R.string.receive_suggest_anime),
                NotificationManager.IMPORTANCE_HIGH)
        // Register the channel with the system
        val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The details call must succeed before anything is shown; its emitted value is not used, and
     * the notification is built from f.
     */
    private fun loadNewAnimeSuccess(f: Anime) {
        disposables.add(loader.getAnimeDetails(f)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showNotificationFor(f)
                },{
                    Logger.logException(Exception(it))
                    stopSelf()
                }))
    }

    // Loads the poster first so it can be shown as the notification's large icon
    private fun showNotificationFor(f: Anime) {
        // DiskCacheStrategy.ALL keeps both the downloaded and the decoded image on disk; the
        // notification is posted only from onResourceReady, so a failed image load stops the
        // service without one.
        Glide.with(this)
                .asBitmap()
                .load(f.thumbnail)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val context = this@CheckNewAnimeService
                        val style = NotificationCompat.BigTextStyle()
                                .setBigContentTitle(f.title)
                                .bigText(f.description)
                                .setSummaryText(getString(R.string.new_movies_updated))
                        val intent = Intent(context, DetailAnimeActivity::class.java)
                        intent.putExtra("anime", f)
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context, which has no task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The id hash is both the request code and the notification id, so a later
                        // notification for the same anime replaces the earlier one, and
                        // FLAG_UPDATE_CURRENT refreshes the extras of its pending intents.
                        val pendingIntent = PendingIntent.getActivity(context, f.id.hashCode(), intent,
                                pendingIntentFlags)
                        val favouriteIntent = Intent()
                        // Explicit broadcast to FavouriteReceiver, which reads the same "anime"
                        // extra.
                        favouriteIntent.setClass(context, FavouriteReceiver::class.java)
                        favouriteIntent.putExtra("anime", f)
                        val addToFavorite = NotificationCompat.Action(R.drawable.ic_bookmark_black_24dp,
                                getString(R.string.favourite),
                                PendingIntent.getBroadcast(context, f.id.hashCode(), favouriteIntent,
                                        pendingIntentFlags))
                        ensureChannel()
                        val builder = NotificationCompat.Builder(context, getString(R.string.notification_channel_new_anime))
                                .setSmallIcon(R.drawable.ic_movie_white_24dp)
                                .setContentTitle(f.title)
                                .setContentText(f.description)
                                .setStyle(style)
                                .setContentIntent(pendingIntent)
                                .setLargeIcon(resource)
                                .setAutoCancel(true)
                                .setColor(Color.RED)
                                .addAction(addToFavorite)
                        val notificationManager: NotificationManager =
                                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(f.id.hashCode(), builder.build())
                        FirebaseAnalytics.getInstance(context).logEvent("PushNewMovie_Worker", Bundle.EMPTY)
                        stopSelf()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        stopSelf()
                    }
                })
    }

    override fun onDestroy() {
        // Disposing cancels any loader request still pending; the Glide load is not tracked here.
        disposables.dispose()
        super.onDestroy()
    }
}
