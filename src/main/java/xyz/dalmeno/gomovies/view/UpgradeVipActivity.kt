package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import unnamed.isShowOneTimeOffer
import unnamed.isVip
import xyz.gl.topflix.R

class UpgradeVipActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, UpgradeVipActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onBackPressed() {
        if (isShowOneTimeOffer || isVip) {
            super.onBackPressed()
        } else {
            isShowOneTimeOffer = true
            startActivity(Intent(this, OneTimeUpgradeLifetimeActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_vip)
        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun navigateBack(view: View) {
        onBackPressed()
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.restore -> showRestoreVipDialog()
        }
        return false
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(xyz.dalmeno.gomovies.R.id.toolbar).setNavigationOnClickListener(::navigateBack)
        findViewById<Toolbar>(xyz.dalmeno.gomovies.R.id.toolbar).inflateMenu(R.menu.menu_upgrade_vip)
        findViewById<Toolbar>(xyz.dalmeno.gomovies.R.id.toolbar).setOnMenuItemClickListener(::handleMenuItem)
    }
}
