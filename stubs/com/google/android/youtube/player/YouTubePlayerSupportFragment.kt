// Stands in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android Player
// API, not served; a renderer, not rebuilt): as on a device with the YouTube app, it reports
// initialization as successful once the fragment starts and hands on a player that takes the video it
// is given. It shows no picture, only the id of the video it was given, on a black view.
package com.google.android.youtube.player

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {

    private var listener: YouTubePlayer.OnInitializedListener? = null
    private var videoId = ""

    private val player = object : YouTubePlayer {
        override fun loadVideo(videoId: String) {
            this@YouTubePlayerSupportFragment.videoId = videoId
            (view as? TextView)?.text = videoId
        }
    }

    /**
     * developerKey is ignored here, unlike the real player, which checks it and can report
     * initialization as failed.
     */
    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        this.listener = listener
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            reportInitialized()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            text = videoId
        }

    override fun onStart() {
        super.onStart()
        reportInitialized()
    }

    private fun reportInitialized() {
        val listener = listener ?: return
        this.listener = null
        listener.onInitializationSuccess(this, player, false)
    }
}
