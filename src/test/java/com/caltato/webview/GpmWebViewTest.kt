/*
 * Tests the public GpmWebView entry points under Robolectric against a plain game activity. A show
 * call only records an Intent on the game activity; launch() builds and sets up the
 * GpmWebViewActivity from that Intent, as Android would. Page, window and error events are fired
 * by hand through the shadow clients, since Robolectric loads nothing. The callback writes each
 * event and its error into two lists at the same index. setUp resets the manager's registered
 * activity, which is static and outlives each test. Geometry tests idle the main looper so that
 * layout runs before positions are read.
 */
package com.caltato.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.caltato.webview.internal.GpmWebViewActivity
import com.caltato.webview.internal.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class GpmWebViewTest {
    private lateinit var game: Activity
    /**
     * Each entry pairs an event type with its data. The error for events[i] is errors[i].
     */
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private val errors = mutableListOf<GpmWebViewException?>()
    private val callback = object : GpmWebViewCallback {
        override fun onEvent(eventType: GpmWebViewCallbackType, data: String?, error: GpmWebViewException?) {
            events.add(eventType to data)
            errors.add(error)
        }
    }

    @Before
    fun setUp() {
        // WebViewManager is a process-wide object, and only onDestroy clears its activity. A test
        // that never destroys its activity would otherwise leave it registered for the next test.
        WebViewManager.webViewActivity = null
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Plays Android: launches the web view activity that the show call started. */
    private fun launch(): ActivityController<GpmWebViewActivity> =
        Robolectric.buildActivity(GpmWebViewActivity::class.java, shadowOf(game).nextStartedActivity).setup()

    /**
     * null configuration and interceptors mean the builder's default configuration and no manager
     * prefixes.
     */
    private fun showUrl(configuration: GpmWebViewConfiguration? = null, interceptors: List<String>? = null): GpmWebViewActivity {
        GpmWebView.showUrl(game, "https://example.com/", configuration, interceptors, callback)
        return launch().get()
    }

    /**
     * Runs the main looper's pending work, including layout, so container x, y, width and height
     * reflect the newest params.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showUrlAppliesConfigurationAndSendsPageEvents() {
        // POPUP clears the root even though backgroundColor is BLUE; the BLUE still reaches the
        // web view through newWebView.
        val configuration = GpmWebViewConfiguration.Builder()
            .title("News").navigationBarColor(Color.RED).backgroundColor(Color.BLUE).style(GpmWebViewStyle.POPUP)
            .isForwardButtonVisible(true).isCloseButtonVisible(false).userAgentString("Game/1.0")
            .addJavascript("init()").isClearCache(true).isClearCookie(true).build()
        // The cookie is set before the show call, so the null read further down shows that
        // isClearCookie removed it.
        CookieManager.getInstance().setCookie("https://example.com/", "session=1")
        val activity = showUrl(configuration)
        val webView = activity.webView
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("Game/1.0", webView.settings.userAgentString)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        assertEquals(Color.BLUE, shadowOf(webView).backgroundColor)
        // The container's parent is the root FrameLayout that onCreate gives to setContentView.
        assertEquals(Color.TRANSPARENT, ((activity.container.parent as View).background as ColorDrawable).color)

        val bar = activity.container.getChildAt(0) as LinearLayout
        assertEquals(Color.RED, (bar.background as ColorDrawable).color)
        // Index 0 is the title TextView. The buttons are TextView subclasses, so the same cast
        // reads their labels.
        assertEquals(listOf("News", "Back", "Forward", "Close"), (0 until 4).map { (bar.getChildAt(it) as TextView).text })
        // Back is not set in this builder, so its expected VISIBLE relies on the builder's
        // default. Close is hidden by isCloseButtonVisible(false).
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (1 until 4).map { bar.getChildAt(it).visibility })

        // Robolectric loads no page, so the client's callbacks are called directly in the order a
        // real load would use.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://example.com/", null)
        client.onPageFinished(webView, "https://example.com/")
        assertEquals("init()", shadowOf(webView).lastEvaluatedJavascript)
        // OPEN comes first with null data, from onCreate, before any page event.
        assertEquals(
            listOf(GpmWebViewCallbackType.OPEN to null, GpmWebViewCallbackType.PAGE_STARTED to "https://example.com/",
                GpmWebViewCallbackType.PAGE_LOAD to "https://example.com/"),
            events)
    }

    @Test
    fun failingPageIsReportedWithItsError() {
        val webView = showUrl().webView
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "host lookup", "https://example.com/")
        assertEquals(GpmWebViewCallbackType.PAGE_LOAD to "https://example.com/", events.last())
        val error = errors.last()!!.toJson()
        assertEquals(GpmWebViewErrorCode.PAGE_LOAD_FAILED.value, error.getInt("code"))
        // The message is built with the activity's "%s (%d)" format.
        assertEquals("host lookup (-2)", error.getString("message"))
    }

    @Test
    fun showHtmlFileLoadsTheFile() {
        GpmWebView.showHtmlFile(game, "/data/page.html", null, null, null)
        val webView = launch().get().webView
        assertEquals("file:///data/page.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.allowFileAccess)
    }

    @Test
    fun showHtmlStringLoadsTheString() {
        GpmWebView.showHtmlString(game, "<p>hi</p>", null, null, callback)
        // HTML goes through loadDataWithBaseURL, so the shadow's lastLoadDataWithBaseURL holds it
        // rather than lastLoadedUrl.
        val loaded = shadowOf(launch().get().webView).lastLoadDataWithBaseURL
        assertEquals("<p>hi</p>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
        // Only OPEN is sent, because no page callback is fired in this test.
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
    }

    @Test
    fun requestsOfInterceptedSchemesAreReportedNotLoaded() {
        // The configuration's prefix and the show call's prefix are merged, so both are
        // intercepted.
        val configuration = GpmWebViewConfiguration.Builder().schemeCommandList(listOf("game://")).build()
        val webView = showUrl(configuration, listOf("app://")).webView
        @Suppress("DEPRECATION")
        val results = listOf("app://buy", "game://quit", "https://example.com/next")
            .map { shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, it) }
        // The last URL matches no prefix, so it returns false and sends no event.
        assertEquals(listOf(true, true, false), results)
        // drop(1) skips the OPEN from onCreate.
        assertEquals(
            listOf(GpmWebViewCallbackType.SCHEME_EVENT to "app://buy", GpmWebViewCallbackType.SCHEME_EVENT to "game://quit"),
            events.drop(1))
    }

    @Test
    fun closeEndsTheWebViewAndIsActiveFollows() {
        // Nothing is registered here, because setUp cleared the manager.
        assertFalse(GpmWebView.isActive())
        GpmWebView.showUrl(game, "https://example.com/", null, null, callback)
        val controller = launch()
        assertTrue(GpmWebView.isActive())
        GpmWebView.close(game)
        // Activity.runOnUiThread runs at once when called on the UI thread, so finish has already
        // happened.
        assertTrue(controller.get().isFinishing)
        // Robolectric does not destroy a finished activity by itself. Destroying it runs
        // onDestroy, which unregisters the activity and sends CLOSE.
        controller.pause().stop().destroy()
        assertFalse(GpmWebView.isActive())
        assertEquals(GpmWebViewCallbackType.CLOSE to null, events.last())
    }

    @Test
    fun historyMovesByCallsAndBarButtons() {
        // With no activity registered, the query returns its default of false.
        assertFalse(GpmWebView.canGoBack())
        val activity = showUrl(GpmWebViewConfiguration.Builder().isForwardButtonVisible(true).build())
        // Two entries with the cursor on the last one give back true and forward false.
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/")
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/next")
        assertTrue(GpmWebView.canGoBack())
        assertFalse(GpmWebView.canGoForward())
        // goBack runs through runOnUiThread, which on this thread runs at once, so the next query
        // already sees the move.
        GpmWebView.goBack(game)
        assertTrue(GpmWebView.canGoForward())
        GpmWebView.goForward(game)
        assertFalse(GpmWebView.canGoForward())

        val bar = activity.container.getChildAt(0) as LinearLayout
        // Bar children 1, 2 and 3 are Back, Forward and Close, in the order navigationBar adds
        // them.
        bar.getChildAt(1).performClick()
        assertTrue(GpmWebView.canGoForward())
        bar.getChildAt(2).performClick()
        assertFalse(GpmWebView.canGoForward())
        bar.getChildAt(3).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun geometryPlacesTheWebViewWindow() {
        // With no activity registered, the query returns its default of 0.
        assertEquals(0, GpmWebView.getWidth())
        // marginsLeft 10 and marginsTop 20 become the left and top margins, read back after layout
        // as x 10 and y 20.
        showUrl(GpmWebViewConfiguration.Builder().hasMargins(true).marginsLeft(10).marginsTop(20).build())
        idle()
        assertEquals(10 to 20, GpmWebView.getX() to GpmWebView.getY())
        // Size and position change separate fields, so after layout the window reads 40,50 at 300
        // by 200.
        GpmWebView.setSize(game, 300, 200)
        GpmWebView.setPosition(game, 40, 50)
        idle()
        assertEquals(listOf(40, 50, 300, 200),
            listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
        // setMargins overwrites the left and top that setPosition set, giving 5,6, while the size
        // stays.
        GpmWebView.setMargins(game, 5, 6, 7, 8)
        idle()
        assertEquals(5 to 6, GpmWebView.getX() to GpmWebView.getY())
    }

    @Test
    fun configuredPositionAndSizePlaceTheWindow() {
        // Here position and size come from the configuration, which onCreate applies before the
        // first layout.
        showUrl(GpmWebViewConfiguration.Builder().hasPosition(true).positionX(30).positionY(60)
            .hasSize(true).sizeWidth(120).sizeHeight(90).build())
        idle()
        assertEquals(listOf(30, 60, 120, 90),
            listOf(GpmWebView.getX(), GpmWebView.getY(), GpmWebView.getWidth(), GpmWebView.getHeight()))
    }

    @Test
    fun executeJavaScriptRunsInThePage() {
        val webView = showUrl().webView
        GpmWebView.executeJavaScript(game, "document.title = 'x'")
        assertEquals("document.title = 'x'", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun orientationComesFromConfigurationAndSetOrientation() {
        val activity = showUrl(GpmWebViewConfiguration.Builder().orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).build())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // setOrientation changes requestedOrientation on the live activity.
        GpmWebView.setOrientation(game, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun newWindowsOpenOverThePageAndClose() {
        val activity = showUrl(GpmWebViewConfiguration.Builder().supportMultipleWindows(true).build())
        val webView = activity.webView
        assertTrue(webView.settings.supportMultipleWindows())
        // WebViewTransport is an inner class, so it is created on the main web view.
        val transport = webView.WebViewTransport()
        val chromeClient = shadowOf(webView).webChromeClient
        // The message targets a main-looper Handler. The chrome client fills the transport and
        // sends the message.
        chromeClient.onCreateWindow(webView, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport))
        val frame = webView.parent as FrameLayout
        // The new window is added to the web frame after the main web view, so it lies on top.
        assertEquals(listOf(webView, transport.webView), (0 until frame.childCount).map { frame.getChildAt(it) })
        // Closing the window removes it from the frame and destroys it, leaving only the main web
        // view.
        chromeClient.onCloseWindow(transport.webView)
        assertEquals(1, frame.childCount)
        assertEquals(
            listOf(GpmWebViewCallbackType.MULTI_WINDOW_OPEN to null, GpmWebViewCallbackType.MULTI_WINDOW_CLOSE to null),
            events.drop(1))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backKeyGoesBackThenClosesOrAsksTheCaller() {
        // With two history entries, the first back press returns to the first entry. The second
        // finds no history and, because the flag is set, sends BACK_BUTTON_CLOSE instead of
        // finishing.
        val asking = showUrl(GpmWebViewConfiguration.Builder().isBackButtonCloseCallbackUsed(true).build())
        shadowOf(asking.webView).pushEntryToHistory("https://example.com/")
        shadowOf(asking.webView).pushEntryToHistory("https://example.com/next")
        asking.onBackPressed()
        assertFalse(asking.webView.canGoBack())
        asking.onBackPressed()
        assertFalse(asking.isFinishing)
        assertEquals(GpmWebViewCallbackType.BACK_BUTTON_CLOSE to null, events.last())

        // A second show in the same test registers a new activity. With the default configuration
        // and no history, the back key finishes it.
        val closing = showUrl()
        closing.onBackPressed()
        assertTrue(closing.isFinishing)
    }

    @Test
    fun safeBrowsingOpensACustomTabInTheConfiguredColour() {
        val configuration = GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.GREEN).build()
        GpmWebView.showSafeBrowsing(game, "https://example.com/", configuration, callback)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/", intent.dataString)
        assertEquals(Color.GREEN, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
        // The session extra is present even though its binder is null.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
        assertNull(errors.single())
    }

    @Test
    fun safeBrowsingWithNoAppReportsTheError() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an Intent
        // that no activity resolves.
        shadowOf(game.application).checkActivities(true)
        GpmWebView.showSafeBrowsing(game, "https://example.com/", null, callback)
        // OPEN is still sent, and it carries the error.
        assertEquals(listOf(GpmWebViewCallbackType.OPEN to null), events)
        assertEquals(GpmWebViewErrorCode.BROWSER_NOT_FOUND.value, errors.single()!!.toJson().getInt("code"))
    }

    @Test
    fun openWebBrowserStartsTheSystemBrowserOrLogs() {
        GpmWebView.openWebBrowser(game, "https://example.com/")
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", intent.action to intent.dataString)
        shadowOf(game.application).checkActivities(true)
        GpmWebView.openWebBrowser(game, "https://example.com/")
        // The failed start is only logged, so no Intent is recorded.
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun exceptionJsonCarriesTheChainOfCauses() {
        // The expected string nests each cause under "error". A plain exception is written with
        // its class as the domain and code -1.
        val inner = GpmWebViewException("Inner", GpmWebViewErrorCode.BROWSER_NOT_FOUND, "no app", cause = IOException("io"))
        val error = GpmWebViewException("Outer", GpmWebViewErrorCode.PAGE_LOAD_FAILED, "failed", cause = inner)
        assertEquals(
            "{\"domain\":\"Outer\",\"code\":1,\"message\":\"failed\",\"error\":{\"domain\":\"Inner\",\"code\":2," +
                "\"message\":\"no app\",\"error\":{\"domain\":\"class java.io.IOException\",\"code\":-1,\"message\":\"io\"}}}",
            error.toString())
    }
}
