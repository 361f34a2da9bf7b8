package xyz.dalmeno.gomovies.api

import android.content.Context
import unnamed.LinkPlayListener
import xyz.dalmeno.gomovies.model.LinkPlay

/** Hands an embed page to the provider of its host, which resolves it into playable links. */
object Providers {

    fun resolve(context: Context, link: LinkPlay, listener: LinkPlayListener) {
    }
}
