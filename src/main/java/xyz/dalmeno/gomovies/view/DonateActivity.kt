/*
 * Shows the donate layout with a toolbar whose navigation icon goes back. The companion start() is
 * the entry point. billingManager is built lazily on first access, using this activity.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import unnamed.BillingManager
import xyz.dalmeno.gomovies.R

class DonateActivity : BaseActivity() {

    private val billingManager by lazy { BillingManager.create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(xyz.gl.topflix.R.layout.activity_donate)
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    companion object {

        /**
         * Takes no extras, so the activity needs no intent data.
         */
        fun start(context: Context) {
            val intent = Intent(context, DonateActivity::class.java)
            context.startActivity(intent)
        }
    }
}
