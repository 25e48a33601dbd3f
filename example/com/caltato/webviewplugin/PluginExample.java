/*
 * Drives the web view plug-in end to end the way the game engine would. Each command is a
 * WebViewMessage serialized with Gson and wrapped in a communicator message addressed to
 * "GPM_WEBVIEW". Robolectric only records the Intent that the show command starts, so the run
 * builds the GpmWebViewActivity from that Intent itself and calls its client's page start and
 * finish callbacks by hand. Sync queries print their data straight away. The messages gathered in
 * GpmCommunicatorPlugin.responses are printed last, after the activity has been destroyed.
 */
package com.caltato.webviewplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.internal.GpmWebViewActivity;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Unity engine's part: sends the engine's JSON messages to the plug-in through the
 * communicator and prints what comes back. Android is played by Robolectric, which starts no
 * activity and loads no page by itself, so this launches the web view activity and plays a page.
 * Run: mvn -B -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private static final String CONFIGURATION = "{\"style\":0,\"orientation\":0,\"title\":\"Example\","
            + "\"isClearCookie\":true,\"isClearCache\":true,\"backgroundColor\":\"#FFFFFF\","
            + "\"isNavigationBarVisible\":true,\"navigationBarColor\":\"#4B96E6\",\"isBackButtonVisible\":true,"
            + "\"isForwardButtonVisible\":true,\"isCloseButtonVisible\":true,\"supportMultipleWindows\":false,"
            + "\"userAgentString\":\"PluginExample\",\"addJavascript\":\"document.title\",\"hasPosition\":true,"
            + "\"positionX\":10,\"positionY\":20,\"hasSize\":true,\"sizeWidth\":250,\"sizeHeight\":300,"
            + "\"hasMargins\":false,\"isBackButtonCloseCallbackUsed\":false,\"schemeCommandList\":[\"game://\"]}";

    @Test
    public void run() {
        // setup() brings the game activity to resumed, and shadowOf(game) records the Intents it
        // starts so that they can be launched further down.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        new GpmWebViewPlugin();

        String url = "https://example.com/";
        // The URL is pasted into the JSON between quotes without escaping, so it must hold no
        // quote or backslash. The configuration is nested as an object, not as a string.
        GpmCommunicatorPlugin.requestAsync(message("gpmwebview://showUrl", 7,
                "{\"data\":\"" + url + "\",\"configuration\":" + CONFIGURATION + ",\"schemeList\":[\"app://\"]}"));

        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup() runs onCreate, which reads the configuration extra, registers the activity as
        // WebViewManager.webViewActivity, sends OPEN and calls loadUrl. Robolectric loads nothing,
        // though.
        ActivityController<GpmWebViewActivity> controller = Robolectric.buildActivity(GpmWebViewActivity.class, intent).setup();
        WebView webView = controller.get().webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Calling start and then finish sends PAGE_STARTED and then PAGE_LOAD with the URL, and
        // finishing also evaluates the configured addJavascript.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);

        // Until onDestroy runs, the activity stays registered as WebViewManager.webViewActivity.
        System.out.println("isActive: " + GpmCommunicatorPlugin.requestSync(message("gpmwebview://isActive", 0, null)).data);
        System.out.println("getWidth: " + GpmCommunicatorPlugin.requestSync(message("gpmwebview://getWidth", 0, null)).data);

        GpmCommunicatorPlugin.requestAsync(message("gpmwebview://close", 0, null));
        // Android destroys a finished activity: Robolectric leaves that to its host.
        if (controller.get().isFinishing()) {
            // onDestroy clears the registration and sends CLOSE, so the responses printed below
            // come after every event of this run.
            controller.pause().stop().destroy();
        }

        for (GpmCommunicatorMessage response : GpmCommunicatorPlugin.responses) {
            System.out.println("callback message: " + response.data);
        }
    }

    /**
     * callbackType stays 0 and extra and error stay null. Gson drops null fields, so the isActive
     * and getWidth requests carry no data key.
     */
    private static GpmCommunicatorMessage message(String scheme, int callback, String data) {
        WebViewMessage webViewMessage = new WebViewMessage();
        webViewMessage.scheme = scheme;
        webViewMessage.callback = callback;
        webViewMessage.data = data;
        return new GpmCommunicatorMessage("GPM_WEBVIEW", new Gson().toJson(webViewMessage), "");
    }
}
