// Stands in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android Player
// API, not served): shows an empty black view and, as on a device without the YouTube app, reports
// initialization as failed with SERVICE_MISSING once the fragment starts.
package com.google.android.youtube.player

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {

    private var listener: YouTubePlayer.OnInitializedListener? = null

    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        this.listener = listener
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            reportFailure()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.BLACK) }

    override fun onStart() {
        super.onStart()
        reportFailure()
    }

    private fun reportFailure() {
        val listener = listener ?: return
        this.listener = null
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING)
    }
}
