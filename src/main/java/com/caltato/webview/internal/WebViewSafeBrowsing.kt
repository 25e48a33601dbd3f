package com.caltato.webview.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException

/**
 * Opens a URL in the in-app browser with safe browsing: a Custom Tab, that is a view Intent that
 * carries the Custom Tabs protocol's extras as plain Intent extras.
 */
object WebViewSafeBrowsing {
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration?,
        callback: GpmWebViewCallback?,
    ) {
        val navigationBarColor = (configuration ?: GpmSafeBrowsingConfiguration.Builder().build()).navigationBarColor
        // The session extra must be present, even without a session, for the browser to open a tab.
        val session = Bundle()
        session.putBinder(EXTRA_SESSION, null)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .putExtras(session)
            .putExtra(EXTRA_TOOLBAR_COLOR, navigationBarColor)
        try {
            activity.startActivity(intent)
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, null)
        } catch (e: ActivityNotFoundException) {
            val error = GpmWebViewException("WebViewSafeBrowsing", GpmWebViewErrorCode.BROWSER_NOT_FOUND, e)
            callback?.onEvent(GpmWebViewCallbackType.OPEN, null, error)
        }
    }
}
