package xyz.dalmeno.gomovies.ads

import android.os.Bundle
import xyz.dalmeno.gomovies.view.BaseActivity

/**
 * Stand-in for the "watch a rewarded ad to hide ads" offer: the rewarded ad never loads, so there
 * is nothing to offer and the screen closes at once, as after a failed load.
 */
class RewardOfferHideAdActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
