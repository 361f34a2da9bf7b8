package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import unnamed.findGroup
import xyz.gl.topflix.R

class TrailerActivity : BaseActivity() {
    companion object {
        fun start(context: Context, linkYoutube: String) {
            val intent = Intent(context, TrailerActivity::class.java)
            intent.putExtra("link_youtube", linkYoutube)
            context.startActivity(intent)
        }
    }

    private val linkTrailer: String by lazy {
        intent.getStringExtra("link_youtube")!!
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(Color.BLACK)
        setContentView(R.layout.activity_trailer)
        val youTubePlayerSupportFragment = YouTubePlayerSupportFragment()
        youTubePlayerSupportFragment.initialize(
            Base64.decode("QUl6YVN5RGhRVTNrVkhsOFJoaWE5aFhLbUoxVWxlYTlzRDMwRXJj", Base64.DEFAULT).toString(Charsets.UTF_8),
            object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(
                    provider: YouTubePlayer.Provider?,
                    player: YouTubePlayer?,
                    wasRestored: Boolean
                ) {
                    // Extracts the video id from the YouTube link
                    val id = linkTrailer.findGroup("\\W([\\w-]{9,})(\\W|$)", 1, "")
                    player!!.loadVideo(id)
                }

                override fun onInitializationFailure(
                    provider: YouTubePlayer.Provider?,
                    result: YouTubeInitializationResult?
                ) {

                }

            })
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, youTubePlayerSupportFragment).commit()
    }
}
