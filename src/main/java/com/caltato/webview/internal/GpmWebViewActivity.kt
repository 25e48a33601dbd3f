/*
 * Hosts the in-app web view and builds its window in onCreate. It reads the serialized
 * configuration from the Intent, takes the callback and scheme prefixes that WebViewManager holds
 * statically, and stacks an optional navigation bar over a frame holding the web view. That window
 * sits inside a root FrameLayout whose layout params carry position, size and margins. The
 * activity then registers itself as WebViewManager.webViewActivity, sends OPEN, and loads either
 * the HTML extra or the URL extra. Page, scheme, window, back and close events all leave through
 * send to the one callback. onDestroy unregisters the activity only if it is still the registered
 * one.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallback
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewErrorCode
import com.caltato.webview.GpmWebViewException
import com.caltato.webview.GpmWebViewStyle

/**
 * Hosts the in-app web view that [WebViewManager] shows: a window holding the navigation bar and
 * the web view, placed and styled as the [GpmWebViewConfiguration] in the Intent says.
 */
class GpmWebViewActivity : Activity() {
    /**
     * Public so that WebViewManager and the tests can read and drive the main web view directly.
     */
    lateinit var webView: WebView

    /** The web view's window: the layout that holds the navigation bar and the web view. */
    lateinit var container: LinearLayout

    /** Holds the main web view and, over it, the windows that its pages open. */
    private lateinit var webFrame: FrameLayout
    /**
     * Assigned first in onCreate. newWebView and navigationBar read it, so no view may be built
     * before it is set.
     */
    private lateinit var configuration: GpmWebViewConfiguration
    private var callback: GpmWebViewCallback? = null
    /**
     * URL prefixes; a request that starts with any of them is reported as SCHEME_EVENT and never
     * loaded.
     */
    private var pageRequestInterceptors: List<String> = emptyList()

    /**
     * Only the main web view gets this client. Windows opened by pages get a plain WebViewClient,
     * so their requests are neither intercepted nor reported.
     */
    private val webViewClient = object : WebViewClient() {
        // The request form's default calls this form, so one override serves every WebView version.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (pageRequestInterceptors.none { url.startsWith(it) }) {
                return false
            }
            send(GpmWebViewCallbackType.SCHEME_EVENT, url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            send(GpmWebViewCallbackType.PAGE_STARTED, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            send(GpmWebViewCallbackType.PAGE_LOAD, url)
            // Runs after PAGE_LOAD has been sent, on every finished page, and its result is
            // discarded.
            configuration.addJavascript?.let { view.evaluateJavascript(it, null) }
        }

        // The request form's default calls this form for the main frame only.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // The failure is sent as PAGE_LOAD with a non-null error, not as a type of its own.
            // For example, "host lookup" with code -2 becomes the message "host lookup (-2)".
            val error = GpmWebViewException(
                "GpmWebViewActivity", GpmWebViewErrorCode.PAGE_LOAD_FAILED, "%s (%d)", description, errorCode)
            send(GpmWebViewCallbackType.PAGE_LOAD, failingUrl, error)
        }
    }

    /**
     * WebView asks for windows only when multiple-window support is turned on, which newWebView
     * does only if the configuration's supportMultipleWindows is true.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The new window is built with the same settings and this same chrome client, so it
            // can open and close windows itself.
            val window = newWebView()
            window.webViewClient = WebViewClient()
            // It is added after the main web view, so it is drawn over the page.
            webFrame.addView(window)
            (resultMsg.obj as WebView.WebViewTransport).webView = window
            // Handing the new view back through the transport and sending the message completes
            // the page's request. Returning true tells WebView that a window was created.
            resultMsg.sendToTarget()
            send(GpmWebViewCallbackType.MULTI_WINDOW_OPEN)
            return true
        }

        override fun onCloseWindow(window: WebView) {
            // The main web view asking to close itself is ignored, so the activity and its page
            // stay open.
            if (window === webView) {
                return
            }
            webFrame.removeView(window)
            window.destroy()
            send(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        configuration = intent.getSerializableExtra(WebViewManager.EXTRA_CONFIGURATION) as GpmWebViewConfiguration
        // Captured once at creation, so a later show call that replaces WebViewManager.callback
        // does not redirect this activity's events.
        callback = WebViewManager.callback
        pageRequestInterceptors = WebViewManager.pageRequestInterceptors + configuration.schemeCommandList.orEmpty()
        if (configuration.orientation != 0) {
            requestedOrientation = configuration.orientation
        }

        // Built only after configuration is set, because newWebView reads its colour, user agent
        // and window flags.
        webView = newWebView()
        webView.webViewClient = webViewClient
        webFrame = FrameLayout(this)
        webFrame.addView(webView)
        container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        if (configuration.isNavigationBarVisible) {
            container.addView(navigationBar())
        }
        // A height of 0 with weight 1 makes the web frame take all the height the navigation bar
        // leaves.
        container.addView(webFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val root = FrameLayout(this)
        // POPUP clears the root so the game shows outside the window. FULLSCREEN paints the root
        // in backgroundColor.
        root.setBackgroundColor(
            if (configuration.style == GpmWebViewStyle.POPUP) Color.TRANSPARENT else configuration.backgroundColor)
        // The container's params must be FrameLayout.LayoutParams, because updateWindow casts them
        // to that type.
        root.addView(container, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        // Applied in this order, margins overwrite position. For example, position 10,20 followed
        // by margins 5,6,7,8 leaves left 5 and top 6.
        if (configuration.hasPosition) {
            setPosition(configuration.positionX, configuration.positionY)
        }
        if (configuration.hasSize) {
            setSize(configuration.sizeWidth, configuration.sizeHeight)
        }
        if (configuration.hasMargins) {
            setMargins(configuration.marginsLeft, configuration.marginsTop,
                configuration.marginsRight, configuration.marginsBottom)
        }

        if (configuration.isClearCookie) {
            CookieManager.getInstance().removeAllCookies(null)
        }
        if (configuration.isClearCache) {
            webView.clearCache(true)
        }
        // Registered before OPEN is sent and before loading begins, so the callback already sees
        // the activity as active when OPEN arrives.
        WebViewManager.webViewActivity = this
        send(GpmWebViewCallbackType.OPEN)
        val html = intent.getStringExtra(WebViewManager.EXTRA_HTML)
        // The HTML extra wins over the URL extra; it is loaded with no base URL.
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        } else {
            // Throws if neither extra is present. WebViewManager.show always puts one of the two
            // under its content key.
            webView.loadUrl(intent.getStringExtra(WebViewManager.EXTRA_URL)!!)
        }
    }

    override fun onDestroy() {
        // The identity check keeps an older activity that is destroyed late from clearing a newer
        // one that has already registered.
        if (WebViewManager.webViewActivity === this) {
            WebViewManager.webViewActivity = null
        }
        // CLOSE is sent before the web view is destroyed.
        send(GpmWebViewCallbackType.CLOSE)
        webView.destroy()
        super.onDestroy()
    }

    // Called for the back key as long as the manifest does not opt in to predictive back.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // The page's own history comes first. Then, if isBackButtonCloseCallbackUsed is set, the
        // caller is asked and the activity stays open; otherwise the activity finishes.
        when {
            webView.canGoBack() -> webView.goBack()
            configuration.isBackButtonCloseCallbackUsed -> send(GpmWebViewCallbackType.BACK_BUTTON_CLOSE)
            else -> finish()
        }
    }

    /**
     * Position is stored as the left and top margins of the window's FrameLayout params, which
     * show up as the container's x and y after layout.
     */
    fun setPosition(x: Int, y: Int) = updateWindow {
        leftMargin = x
        topMargin = y
    }

    fun setSize(width: Int, height: Int) = updateWindow {
        this.width = width
        this.height = height
    }

    /**
     * This sets all four margins, so it replaces any position set before it.
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) = updateWindow { setMargins(left, top, right, bottom) }

    private fun updateWindow(change: FrameLayout.LayoutParams.() -> Unit) {
        // Assigning layoutParams back, rather than only changing the object, is what makes the
        // container lay out again.
        container.layoutParams = (container.layoutParams as FrameLayout.LayoutParams).apply(change)
    }

    private fun newWebView(): WebView = WebView(this).apply {
        setBackgroundColor(configuration.backgroundColor)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.setSupportMultipleWindows(configuration.supportMultipleWindows)
        settings.javaScriptCanOpenWindowsAutomatically = configuration.supportMultipleWindows
        configuration.userAgentString?.let { settings.userAgentString = it }
        webChromeClient = this@GpmWebViewActivity.webChromeClient
    }

    /**
     * The child order is title, Back, Forward, Close; the tests reach the buttons at indexes 1 to
     * 3.
     */
    private fun navigationBar() = LinearLayout(this).apply {
        setBackgroundColor(configuration.navigationBarColor)
        addView(TextView(context).apply { text = configuration.title }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The bar's buttons act only on the main web view, and Back here only steps through
        // history, unlike the back key.
        addView(button("Back", configuration.isBackButtonVisible) { webView.goBack() })
        addView(button("Forward", configuration.isForwardButtonVisible) { webView.goForward() })
        addView(button("Close", configuration.isCloseButtonVisible) { finish() })
    }

    private fun button(word: String, visible: Boolean, action: () -> Unit) = Button(this).apply {
        text = word
        // GONE rather than INVISIBLE, so a hidden button takes no room and the title widens.
        visibility = if (visible) View.VISIBLE else View.GONE
        setOnClickListener { action() }
    }

    /**
     * With no callback, every event is dropped.
     */
    private fun send(type: GpmWebViewCallbackType, data: String? = null, error: GpmWebViewException? = null) {
        callback?.onEvent(type, data, error)
    }
}
