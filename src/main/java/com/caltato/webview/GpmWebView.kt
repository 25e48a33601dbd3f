package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing

/**
 * A powerful in-app webview.
 *
 * This class acts as a wrapper around [WebViewManager] to simplify webview operations,
 * providing static access to open web contents, browser, and manage the webview lifecycle.
 */
object GpmWebView {

    /**
     * Shows a URL in an in-app WebView.
     *
     * @param activity The current Activity.
     * @param url The URL to load.
     * @param configuration (Optional) Configuration for the webview. Can be null.
     * @param pageRequestInterceptors (Optional) List of page request interceptors. Can be null.
     * @param callback (Optional) Callback for GpmWebView events. Can be null.
     */
    @JvmStatic
    fun showUrl(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        pageRequestInterceptors: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Default arguments help Kotlin callers only. Without @JvmOverloads, Java callers must
        // pass all five arguments, using null for the ones they skip. This applies to every show
        // method here.
        WebViewManager.showUrl(
            activity,
            url,
            configuration,
            pageRequestInterceptors,
            callback,
        )
    }

    /**
     * Shows a local HTML file in an in-app WebView.
     *
     * @param activity The current Activity.
     * @param filepath The path to the HTML file.
     * @param configuration (Optional) Configuration for the webview. Can be null.
     * @param pageRequestInterceptors (Optional) List of page request interceptors. Can be null.
     * @param callback (Optional) Callback for GpmWebView events. Can be null.
     */
    @JvmStatic
    fun showHtmlFile(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        pageRequestInterceptors: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // A null configuration, interceptor list or callback is passed on unchanged. The manager
        // decides what null means.
        WebViewManager.showHtmlFile(
            activity,
            filepath,
            configuration,
            pageRequestInterceptors,
            callback,
        )
    }

    /**
     * Shows a raw HTML string in an in-app WebView.
     *
     * @param activity The current Activity.
     * @param htmlString The HTML content to render.
     * @param configuration (Optional) Configuration for the webview. Can be null.
     * @param pageRequestInterceptors (Optional) List of page request interceptors. Can be null.
     * @param callback (Optional) Callback for GpmWebView events. Can be null.
     */
    @JvmStatic
    fun showHtmlString(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        pageRequestInterceptors: List<String>? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        WebViewManager.showHtmlString(
            activity,
            htmlString,
            configuration,
            pageRequestInterceptors,
            callback,
        )
    }

    /**
     * Open in-app browser with safe browsing.
     *
     * @param activity The current Activity.
     * @param url The URL to load.
     * @param configuration The configuration for the in-app browser.
     * @param callback (Optional) A callback to receive events from the browser.
     */
    @JvmStatic
    fun showSafeBrowsing(
        activity: Activity,
        url: String,
        configuration: GpmSafeBrowsingConfiguration? = null,
        callback: GpmWebViewCallback? = null,
    ) {
        // Unlike the other show methods, this goes through WebViewSafeBrowsing rather than
        // WebViewManager, and it takes no page request interceptors. Its configuration is a
        // GpmSafeBrowsingConfiguration, not a GpmWebViewConfiguration.
        WebViewSafeBrowsing.showUrl(
            activity,
            url,
            configuration,
            callback,
        )
    }

    /**
     * Closes the currently active GpmWebViewActivity.
     *
     * @param activity The current Activity (used for context).
     */
    @JvmStatic
    fun close(activity: Activity) {
        // The Activity is forwarded only as context. Which webview gets closed is decided by
        // WebViewManager.
        WebViewManager.close(activity)
    }

    /**
     * Checks if a [GpmWebView] is currently active/visible.
     *
     * @return `true` if the webview is active, `false` otherwise.
     */
    @JvmStatic
    fun isActive(): Boolean {
        // The state checks take no Activity, so their answers come from WebViewManager alone.
        return WebViewManager.isActive()
    }

    /**
     * Checks if the active webview can navigate back.
     *
     * @return `true` if there is a back history item, `false` otherwise.
     */
    @JvmStatic
    fun canGoBack(): Boolean {
        return WebViewManager.canGoBack()
    }

    /**
     * Checks if the active webview can navigate forward.
     *
     * @return `true` if there is a forward history item, `false` otherwise.
     */
    @JvmStatic
    fun canGoForward(): Boolean {
        return WebViewManager.canGoForward()
    }

    /**
     * Navigates the active webview to the previous history item.
     *
     * @param activity The current Activity.
     */
    @JvmStatic
    fun goBack(activity: Activity) {
        // Check canGoBack first if the caller needs to know whether this call will move the
        // history.
        WebViewManager.goBack(activity)
    }

    /**
     * Navigates the active webview to the next history item.
     *
     * @param activity The current Activity.
     */
    @JvmStatic
    fun goForward(activity: Activity) {
        WebViewManager.goForward(activity)
    }

    /**
     * Sets the position of the [WebView] window.
     *
     * @param activity The current Activity.
     * @param x The x-coordinate (left).
     * @param y The y-coordinate (top).
     */
    @JvmStatic
    fun setPosition(
        activity: Activity,
        x: Int,
        y: Int,
    ) {
        // The coordinates are forwarded without validation or clamping.
        WebViewManager.setPosition(activity, x, y)
    }

    /**
     * Sets the size of the [GpmWebView] window.
     *
     * @param activity The current Activity.
     * @param width The width of the webview in pixels.
     * @param height The height of the webview in pixels.
     */
    @JvmStatic
    fun setSize(
        activity: Activity,
        width: Int,
        height: Int,
    ) {
        // Width and height are forwarded in pixels without any check. Zero or negative values
        // reach WebViewManager as given.
        WebViewManager.setSize(activity, width, height)
    }

    /**
     * Sets the margins (padding) around the [GpmWebView].
     *
     * @param activity The current Activity.
     * @param left Left margin in pixels.
     * @param top Top margin in pixels.
     * @param right Right margin in pixels.
     * @param bottom Bottom margin in pixels.
     */
    @JvmStatic
    fun setMargins(
        activity: Activity,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // The four margins are forwarded in left, top, right, bottom order, which matches the
        // parameter order.
        WebViewManager.setMargins(activity, left, top, right, bottom)
    }

    /**
     * Gets the current X position of the [GpmWebView].
     *
     * @return The X position in pixels.
     */
    @JvmStatic
    fun getX(): Int = WebViewManager.getX()

    /**
     * Gets the current Y position of the [GpmWebView].
     *
     * @return The Y position in pixels.
     */
    @JvmStatic
    fun getY(): Int = WebViewManager.getY()

    /**
     * Gets the current Width of the [GpmWebView].
     *
     * @return The Width in pixels.
     */
    @JvmStatic
    fun getWidth(): Int = WebViewManager.getWidth()

    /**
     * Gets the current Height of the [GpmWebView].
     *
     * @return The Height in pixels.
     */
    @JvmStatic
    fun getHeight(): Int = WebViewManager.getHeight()

    /**
     * Executes JavaScript code in the active webview.
     *
     * @param activity The current Activity.
     * @param script The JavaScript code string to execute.
     */
    @JvmStatic
    fun executeJavaScript(
        activity: Activity,
        script: String,
    ) {
        // This forwards to WebViewManager.evaluateJavaScript and returns nothing. Any value the
        // script produces is not passed back through this method.
        WebViewManager.evaluateJavaScript(activity, script)
    }

    /**
     * Sets the screen orientation for the [GpmWebView] Activity.
     *
     * @param activity The current Activity.
     * @param orientation The orientation mode (e.g., [ActivityInfo.SCREEN_ORIENTATION_PORTRAIT], [ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE]).
     */
    @JvmStatic
    fun setOrientation(
        activity: Activity,
        orientation: Int,
    ) {
        // The orientation should be an ActivityInfo SCREEN_ORIENTATION_* constant. It is forwarded
        // without any range check.
        WebViewManager.setOrientation(activity, orientation)
    }

    /**
     * Opens a URL in the system's default web browser.
     *
     * @param activity The activity context.
     * @param url The URL string to open.
     */
    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {
        // This uses the same manager as the in-app calls, but needs only the Activity and the URL.
        // No configuration or callback is involved.
        WebViewManager.openWebBrowser(activity, url)
    }
}
