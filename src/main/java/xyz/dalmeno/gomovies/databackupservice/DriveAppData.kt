package xyz.dalmeno.gomovies.databackupservice

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own folder on a Google Drive (Drive API v3, "appDataFolder"), reached with the account's
 * OAuth token: reads and writes a file of the folder by its name.
 */
class DriveAppData(private val token: String) {
    /**
     * Each instance has its own client.
     */
    private val client = OkHttpClient()

    /** The file's text; null when the folder has no such file. */
    fun read(name: String): String? {
        val id = findFile(name) ?: return null
        // alt=media returns the file's content instead of its metadata.
        return execute(Request.Builder().url("$FILES/$id?alt=media").get())
    }

    /** Replaces the file's text, creating the file when the folder has none of that name. */
    fun write(name: String, content: String) {
        val body = content.toRequestBody(JSON)
        val id = findFile(name)
        if (id != null) {
            // An existing file keeps its id, and only its content is replaced.
            execute(Request.Builder().url("$UPLOAD/$id?uploadType=media").patch(body))
        } else {
            // Without the appDataFolder parent, the file would not land in the app's folder.
            val metadata = JSONObject().put("name", name).put("parents", JSONArray().put("appDataFolder"))
            // In a multipart/related upload the metadata part must precede the content part.
            val multipart = MultipartBody.Builder()
                .setType("multipart/related".toMediaType())
                .addPart(metadata.toString().toRequestBody(JSON))
                .addPart(body)
                .build()
            execute(Request.Builder().url("$UPLOAD?uploadType=multipart").post(multipart))
        }
    }

    private fun findFile(name: String): String? {
        val url = FILES.toHttpUrl().newBuilder()
            .addQueryParameter("spaces", "appDataFolder")
            .addQueryParameter("q", "name = '$name'")
            .addQueryParameter("fields", "files(id)")
            .build()
        val files = JSONObject(execute(Request.Builder().url(url).get())).getJSONArray("files")
        // When several files share the name, the first one listed is used.
        return if (files.length() > 0) files.getJSONObject(0).getString("id") else null
    }

    private fun execute(request: Request.Builder): String {
        client.newCall(request.header("Authorization", "Bearer $token").build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Google Drive answered ${response.code}")
            return response.body!!.string()
        }
    }

    companion object {
        private const val FILES = "https://www.googleapis.com/drive/v3/files"
        private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
