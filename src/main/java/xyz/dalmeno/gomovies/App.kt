package xyz.dalmeno.gomovies

import android.app.Application
import androidx.work.Configuration
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import io.paperdb.Paper
import java.io.InputStream
import unnamed.ConfiguredImageUrls

/**
 * The application: opens the key/value store that the settings and the remote config live in, has
 * Glide load images from the addresses the remote config gives, and gives WorkManager its
 * configuration when the new-title job is first scheduled.
 */
class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, ConfiguredImageUrls)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
