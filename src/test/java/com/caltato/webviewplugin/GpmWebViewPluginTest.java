package com.caltato.webviewplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.internal.GpmWebViewActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GpmWebViewPluginTest {
    private static final String CALLBACK = "{\"scheme\":\"gpmwebview://webViewCallback\",\"callback\":5,";

    private static GpmCommunicatorMessage message(String webViewMessage) {
        return new GpmCommunicatorMessage("GPM_WEBVIEW", webViewMessage, "");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void engineMessagesDriveTheWebViewAndEventsComeBack() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The responses list is static and outlives a single test, so it is emptied first; the
        // final array check then counts only this test's events.
        GpmCommunicatorPlugin.responses.clear();
        // The later requests need a receiver registered for the GPM_WEBVIEW domain, or
        // requestAsync would call through a null map entry.
        new GpmWebViewPlugin();

        // The inner data is a JSON string nested inside the outer JSON, hence the double escaping.
        // Its callback 5 is echoed in every event, which matches the CALLBACK prefix.
        GpmCommunicatorPlugin.requestAsync(message("{\"scheme\":\"gpmwebview://showUrl\",\"callback\":5,"
                + "\"data\":\"{\\\"data\\\":\\\"https://example.com/\\\",\\\"schemeList\\\":[\\\"app://\\\"],"
                + "\\\"configuration\\\":{\\\"style\\\":1,\\\"backgroundColor\\\":\\\"#000000\\\","
                + "\\\"navigationBarColor\\\":\\\"#FF0000\\\"}}\"}"));
        // The request only records an intent on the game activity. The test builds the web-view
        // activity from that intent and runs its lifecycle.
        ActivityController<GpmWebViewActivity> controller =
                Robolectric.buildActivity(GpmWebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView webView = controller.get().webView;
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "app://buy");
        // Error code -2 with "host lookup" is expected to come back as code 1 with the message
        // "host lookup (-2)".
        client.onReceivedError(webView, -2, "host lookup", "https://example.com/");

        GpmCommunicatorPlugin.requestAsync(message("{\"scheme\":\"gpmwebview://setSize\",\"data\":\"{\\\"width\\\":300,\\\"height\\\":200}\"}"));
        GpmCommunicatorPlugin.requestAsync(message("{\"scheme\":\"gpmwebview://executeJavaScript\",\"data\":\"{\\\"script\\\":\\\"go()\\\"}\"}"));
        // Running the main looper's queued work lets the script run before its result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("go()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("true", GpmCommunicatorPlugin.requestSync(message("{\"scheme\":\"gpmwebview://isActive\"}")).data);
        assertEquals("300", GpmCommunicatorPlugin.requestSync(message("{\"scheme\":\"gpmwebview://getWidth\"}")).data);

        GpmCommunicatorPlugin.requestAsync(message("{\"scheme\":\"gpmwebview://close\"}"));
        // The close request alone is not relied on; the activity is driven through destroy before
        // isActive is read again.
        controller.pause().stop().destroy();
        assertEquals("false", GpmCommunicatorPlugin.requestSync(message("{\"scheme\":\"gpmwebview://isActive\"}")).data);

        GpmCommunicatorPlugin.requestAsync(message("{\"scheme\":\"gpmwebview://showSafeBrowsing\",\"callback\":5,"
                + "\"data\":\"{\\\"url\\\":\\\"https://example.com/safe\\\",\\\"configuration\\\":{\\\"navigationBarColor\\\":\\\"#00FF00\\\"}}\"}"));
        Intent tab = shadowOf(game).getNextStartedActivity();
        assertEquals("https://example.com/safe", tab.getDataString());
        // 0xFF00FF00 is #00FF00 with full alpha added.
        assertEquals(0xFF00FF00, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));

        // Events arrive in step order: show, scheme hit, load error, close, then safe browsing.
        // The setSize and executeJavaScript requests add none.
        String[] sent = GpmCommunicatorPlugin.responses.stream().map(response -> response.data).toArray(String[]::new);
        assertArrayEquals(new String[] {
                CALLBACK + "\"callbackType\":0}",
                CALLBACK + "\"callbackType\":4,\"data\":\"app://buy\"}",
                CALLBACK + "\"callbackType\":3,\"data\":\"https://example.com/\",\"error\":"
                        + "\"{\\\"domain\\\":\\\"GpmWebViewActivity\\\",\\\"code\\\":1,\\\"message\\\":\\\"host lookup (-2)\\\"}\"}",
                CALLBACK + "\"callbackType\":1}",
                CALLBACK + "\"callbackType\":0}",
        }, sent);
    }
}
