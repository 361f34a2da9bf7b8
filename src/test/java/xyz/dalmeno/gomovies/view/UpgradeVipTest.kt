/*
 * Checks where back leads from UpgradeVipActivity for a user without VIP and for one with it, and
 * that the restore menu action shows its tips dialog. The first test relies on isShowOneTimeOffer
 * as state shared between screens. The first back from the upgrade screen sets it and starts
 * OneTimeUpgradeLifetimeActivity, and a later upgrade screen then finishes without starting
 * anything. Paper's book is emptied before each test so that the vip key and the offer flag start
 * unset.
 */
package xyz.dalmeno.gomovies.view

import io.paperdb.Paper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.PreferenceStore
import unnamed.isShowOneTimeOffer
import unnamed.isVip
import xyz.gl.topflix.R

@RunWith(RobolectricTestRunner::class)
class UpgradeVipTest {
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun anUnpaidUser() {
        // Empties Paper's default book so that a vip or offer flag written by an earlier test in
        // the same process does not carry over.
        Paper.book().destroy()
    }

    private fun openUpgrade() = Robolectric.buildActivity(UpgradeVipActivity::class.java).setup().get()

    @Test
    fun theFirstBackOffersTheLifetimeDealOnceAndTheNextBackJustLeaves() {
        // billing never reports a purchase
        assertFalse(isVip)
        val upgrade = openUpgrade()
        // The up button is found as the toolbar's first ImageButton child, because Toolbar gives
        // it no id of its own.
        upgrade.findViewById<Toolbar>(R.id.toolbar).navigationView().performClick()
        val offer = application.nextStartedActivity
        assertEquals(OneTimeUpgradeLifetimeActivity::class.java.name, offer.component!!.className)
        assertTrue(upgrade.isFinishing)
        assertTrue(isShowOneTimeOffer)
        val offerScreen = Robolectric.buildActivity(OneTimeUpgradeLifetimeActivity::class.java, offer).setup().get()
        assertFalse(offerScreen.isFinishing)

        // This is a second upgrade screen in the same test, so the offer flag set above is still
        // true. Back only finishes it, and nothing new is recorded as started.
        val again = openUpgrade()
        again.onBackPressed()
        assertTrue(again.isFinishing)
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun aVipLeavesWithoutTheOfferAndRestoreExplainsHowToGetVipBack() {
        // With the vip key written, isVip is true for this test, so back skips the offer and the
        // flag stays false.
        PreferenceStore.set("vip", true)
        val upgrade = openUpgrade()
        upgrade.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.restore, 0)
        // Idles the main looper so that anything the menu action posted has run before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val tips = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(tips.isShowing)
        assertTrue(texts(tips.window!!.decorView).contains(upgrade.getString(R.string.title_tips_restore_vip)))
        tips.dismiss()

        upgrade.onBackPressed()
        assertTrue(upgrade.isFinishing)
        assertNull(application.nextStartedActivity)
        assertFalse(isShowOneTimeOffer)
    }

    /** The toolbar's navigation (up) button. */
    private fun Toolbar.navigationView() = (0 until childCount).map { getChildAt(it) }.first { it is ImageButton }

    /**
     * Collects the text of every TextView under a view, depth first in child order, so a dialog's
     * title can be found without knowing its layout ids.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
