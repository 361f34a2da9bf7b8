/*
 * Captures the generic List<Anime> type so Gson handles each element as Anime.
 */
package xyz.dalmeno.gomovies.view.home

import com.google.gson.reflect.TypeToken

import unnamed.Anime

internal class AnimehayTypeToken : TypeToken<List<Anime>>() {
}
