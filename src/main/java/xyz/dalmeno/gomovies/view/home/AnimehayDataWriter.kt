/*
 * Serializes an anime list to JSON with Gson, using the List<Anime> token type, and writes it to
 * animehay.data in app-private storage, replacing any earlier contents.
 */
package xyz.dalmeno.gomovies.view.home

import com.google.gson.Gson

import java.io.File
import java.io.PrintWriter

import unnamed.Anime

internal class AnimehayDataWriter(private val activity: MainActivity) :
    (List<Anime>) -> Unit {
    override fun invoke(animeList: List<Anime>) {
        val content = Gson().toJson(animeList, AnimehayTypeToken().type)
        val file = File(activity.filesDir, "animehay.data")
        file.createNewFile()
        val pw = PrintWriter(file)
        pw.print(content)
        pw.flush()
        pw.close()
    }
}
