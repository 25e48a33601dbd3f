package com.caltato.webview.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewConfiguration
import java.util.concurrent.FutureTask

/**
 * Shows the in-app web view in [GpmWebViewActivity] and answers for the active one. Calls may come
 * from the game engine's thread, so whatever touches views runs on the UI thread.
 */
object WebViewManager {
    private const val TAG = "WebViewManager"
    const val EXTRA_CONFIGURATION = "configuration"
    const val EXTRA_URL = "url"
    const val EXTRA_HTML = "html"

    /** The callback and interceptors can't travel in an Intent: kept for the activity started last. */
    var callback: GpmWebViewCallback? = null
    var pageRequestInterceptors: List<String> = emptyList()

    /** The web view activity, from its creation until it is destroyed. */
    @Volatile
    var webViewActivity: GpmWebViewActivity? = null

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration?,
        pageRequestInterceptors: List<String>?,
        callback: GpmWebViewCallback?,
    ) = show(activity, configuration, pageRequestInterceptors, callback, EXTRA_URL, url)

    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration?,
        pageRequestInterceptors: List<String>?,
        callback: GpmWebViewCallback?,
    ) = show(activity, configuration, pageRequestInterceptors, callback, EXTRA_URL, "file://$filepath")

    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration?,
        pageRequestInterceptors: List<String>?,
        callback: GpmWebViewCallback?,
    ) = show(activity, configuration, pageRequestInterceptors, callback, EXTRA_HTML, htmlString)

    private fun show(
        activity: Activity,
        configuration: GpmWebViewConfiguration?,
        pageRequestInterceptors: List<String>?,
        callback: GpmWebViewCallback?,
        contentKey: String,
        content: String,
    ) {
        this.callback = callback
        this.pageRequestInterceptors = pageRequestInterceptors ?: emptyList()
        val intent = Intent(activity, GpmWebViewActivity::class.java)
            .putExtra(EXTRA_CONFIGURATION, configuration ?: GpmWebViewConfiguration.Builder().build())
            .putExtra(contentKey, content)
        activity.startActivity(intent)
    }

    fun close(activity: Activity) = onUiThread(activity) { it.finish() }

    fun isActive(): Boolean = webViewActivity != null

    fun canGoBack(): Boolean = query(false) { it.webView.canGoBack() }

    fun canGoForward(): Boolean = query(false) { it.webView.canGoForward() }

    fun goBack(activity: Activity) = onUiThread(activity) { it.webView.goBack() }

    fun goForward(activity: Activity) = onUiThread(activity) { it.webView.goForward() }

    fun setPosition(activity: Activity, x: Int, y: Int) = onUiThread(activity) { it.setPosition(x, y) }

    fun setSize(activity: Activity, width: Int, height: Int) = onUiThread(activity) { it.setSize(width, height) }

    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) =
        onUiThread(activity) { it.setMargins(left, top, right, bottom) }

    fun getX(): Int = query(0) { it.container.x.toInt() }

    fun getY(): Int = query(0) { it.container.y.toInt() }

    fun getWidth(): Int = query(0) { it.container.width }

    fun getHeight(): Int = query(0) { it.container.height }

    fun evaluateJavaScript(activity: Activity, script: String) =
        onUiThread(activity) { it.webView.evaluateJavascript(script, null) }

    fun setOrientation(activity: Activity, orientation: Int) =
        onUiThread(activity) { it.requestedOrientation = orientation }

    fun openWebBrowser(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.e(TAG, "No browser can open $url: $e")
        }
    }

    /** Runs [block] on the UI thread with the active web view activity; without one, does nothing. */
    private fun onUiThread(activity: Activity, block: (GpmWebViewActivity) -> Unit) {
        activity.runOnUiThread { webViewActivity?.let(block) }
    }

    /** Reads from the active web view activity on the UI thread; without one, answers [default]. */
    private fun <T> query(default: T, block: (GpmWebViewActivity) -> T): T {
        val active = webViewActivity ?: return default
        val task = FutureTask { block(active) }
        active.runOnUiThread(task)
        return task.get()
    }
}
