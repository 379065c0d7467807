/*
 * Shows a web page in a full-screen WebView, taking the address from the start intent. initView
 * turns on JavaScript and DOM storage and installs the page clients, and initData loads the
 * address. The clients show the progress bar while a page loads and copy each page title onto the
 * screen title. The back key walks back through the WebView history before closing, and the
 * WebView is resumed, paused and destroyed together with the activity.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.hjq.base.ktx.lazyFindViewById

/**
 * 浏览器页（协议、规则说明等网页）
 */
class BrowserActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_URL = "url"

        /**
         * A context that is not an Activity has no task for the new screen to join, so
         * FLAG_ACTIVITY_NEW_TASK is added for startActivity to work from it.
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(INTENT_KEY_URL, url)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val progressBar: ProgressBar? by lazyFindViewById(R.id.pb_browser_progress)
    private val webView: WebView? by lazyFindViewById(R.id.wv_browser_view)

    override fun getLayoutId(): Int = R.layout.activity_browser

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        // If the layout has no WebView, no settings or clients are installed.
        val view = webView ?: return
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load http and https links itself. Returning true
            // means the WebView never loads the link.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (uri.scheme == "http" || uri.scheme == "https") return false
                // Other schemes (tel:, mailto:, app links) go to the app that handles them.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    // No app for this scheme: the link is ignored.
                }
                return true
            }

            // The bar is shown when a page starts and hidden when it finishes; onProgressChanged
            // fills it from 0 to 100 in between.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar?.visibility = View.GONE
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar?.progress = newProgress
            }

            // A null or empty page title keeps the title the screen already has.
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (!title.isNullOrEmpty()) setTitle(title)
            }
        }
    }

    override fun initData() {
        // Without a url extra nothing is loaded and the page stays blank.
        val url = getString(INTENT_KEY_URL) ?: return
        webView?.loadUrl(url)
    }

    override fun onBackPressed() {
        val view = webView
        // For example, after following two links, the first two presses step back through the
        // pages and the third closes the activity.
        if (view != null && view.canGoBack()) {
            view.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity's own pause runs.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity is torn down.
        webView?.destroy()
        super.onDestroy()
    }
}
