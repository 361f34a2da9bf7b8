// Stands in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API, not served)
// with its nested OnInitializedListener and Provider; the stand-in fragment gives a player that shows
// the id of the video it loads.
package com.google.android.youtube.player

interface YouTubePlayer {

    fun loadVideo(videoId: String)

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)

        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }

    interface Provider {
        fun initialize(developerKey: String, listener: OnInitializedListener)
    }
}
