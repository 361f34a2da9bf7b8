/*
 * Shows a bundled HTML asset in a WebView under a titled toolbar. Callers start it through open,
 * which puts the title and asset file name into the intent; the activity reads both lazily and
 * loads the file from the android_asset path, and the toolbar's navigation button closes the
 * screen.
 */
package xyz.dalmeno.gomovies.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import xyz.dalmeno.gomovies.R

class PrivacyActivity : BaseActivity() {
    companion object {
        fun open(context: Context, file: String, title: String) {
            val starter = Intent(context, PrivacyActivity::class.java)
            starter.putExtra("title", title)
            starter.putExtra("file", file)
            context.startActivity(starter)
        }
    }

    private val title by lazy {
        intent.getStringExtra("title")
    }
    private val file by lazy {
        intent.getStringExtra("file")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout comes from the xyz.gl.topflix resources, while the view ids below come from
        // xyz.dalmeno.gomovies.R.
        setContentView(xyz.gl.topflix.R.layout.activity_privacy)


        findViewById<Toolbar>(R.id.toolbar).title = title
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/$file")
    }
}
