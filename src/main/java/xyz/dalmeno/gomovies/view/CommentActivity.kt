/*
 * Shows a comment page for one anime inside a WebView. onCreate reads the anime from the intent,
 * reads the HTML template from assets on an IO thread, and fills its placeholder with a URL built
 * from the anime id. loadHtml then sets up and loads the WebView on the main thread. The read is
 * tracked in a CompositeDisposable that onDestroy disposes, so a result arriving after destruction
 * is dropped. An anime without an id gets the bare layout, with no toolbar and no page.
 */
package xyz.dalmeno.gomovies.view

import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import unnamed.Anime
import xyz.dalmeno.gomovies.R

class CommentActivity : BaseActivity() {

    /**
     * Set in onCreate from the "anime" intent extra; the !! throws if the extra is missing.
     */
    lateinit var anime: Anime
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        anime = intent.getParcelableExtra("anime")!!
        setContentView(xyz.gl.topflix.R.layout.activity_comment)
        // The layout is already set, so returning here leaves an empty screen with no toolbar and
        // no loaded page.
        if (anime.id.isNullOrEmpty()) {
            return
        }
        setupToolbar()
        val disposable =
            Observable.create<String> {
                try {
                    // readLine strips line terminators and the loop never adds them back, so the
                    // template's lines are joined end to end.
                    val bufferedReader = BufferedReader(InputStreamReader(assets.open("comments.html")))
                    var mLine = bufferedReader.readLine()
                    val sb = StringBuilder()
                    while (mLine != null) {
                        sb.append(mLine)
                        mLine = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    // The page identifier is derived from the anime id
                    it.onNext(sb.toString().replace("{id}", "http://comments.example/" + anime.id.hashCode()))
                    it.onComplete()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::loadHtml) {
                    it.printStackTrace()
                }
        disposables.add(disposable)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Must run on the main thread, which observeOn above guarantees; the WebView is only
     * configured once the HTML is ready.
     */
    private fun loadHtml(html: String) {
        val webView: WebView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Lets content embedded from other origins in the page keep its cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.webViewClient = object : WebViewClient() {
            // Every navigation is loaded back into the same WebView and true is returned, so links
            // stay in this screen instead of going to a browser.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                findViewById<WebView>(R.id.webview).loadUrl(request.url.toString())
                return true
            }
        }
        // The base URL sets the page's origin and resolves relative URLs in the template.
        webView.loadDataWithBaseURL("https://comments.example", html, "text/html", "utf-8", null)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = anime.title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    companion object
}
