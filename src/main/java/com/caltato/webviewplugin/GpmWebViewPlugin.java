/*
 * Connects a Unity-side communicator channel to the GpmWebView library on Android. The constructor
 * registers a receiver under one domain. Each incoming message carries JSON whose scheme string
 * picks an operation. Sync messages answer a query about the web view as text. Async messages
 * parse a second JSON payload from the message's data into a private holder class and call the
 * matching GpmWebView method on UnityPlayer.currentActivity. Show calls also pass a callback that
 * turns each web view event into a JSON message sent back on the same domain and tagged with the
 * caller's callback id.
 */
package com.caltato.webviewplugin;

import android.graphics.Color;

import com.google.gson.Gson;
import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.caltato.webview.GpmSafeBrowsingConfiguration;
import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallback;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.caltato.webview.GpmWebViewStyle;
import com.caltato.webviewplugin.vo.WebViewMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GpmWebViewPlugin
{
    /**
     * Key the receiver is registered under, and the domain stamped on every reply and event
     * message, so all traffic for this plugin shares one channel.
     */
    private final String DOMAIN = "GPM_WEBVIEW";

    /**
     * Constructing the plugin is what wires it in; until an instance exists, no message reaches
     * onSyncMessage or onAsyncMessage.
     */
    public GpmWebViewPlugin() {
        GpmCommunicatorPlugin.addReceiver(DOMAIN, new GpmCommunicatorReceiver() {
            @Override
            public void onRequestMessageAsync(GpmCommunicatorMessage message) {
                onAsyncMessage(message);
            }

            @Override
            public GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message) {
                return onSyncMessage(message);
            }
        });
    }

    /**
     * Answers queries that need an immediate value, rendered as text: a visible state of true
     * becomes "true" and a width of 720 becomes "720". A scheme with no case here, including every
     * async-only scheme, leaves response null and returns null.
     */
    public GpmCommunicatorMessage onSyncMessage(GpmCommunicatorMessage message) {
        GpmCommunicatorMessage response = null;
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(message.data, WebViewMessage.class);

        // A switch on strings compares with equals, so the scheme must match an ApiScheme constant
        // exactly, including case.
        switch (webViewMessage.scheme) {
            case ApiScheme.IS_ACTIVE:
                response = getBooleanMessage(GpmWebView.isActive());
                break;
            case ApiScheme.CAN_GO_BACK:
                response = getBooleanMessage(GpmWebView.canGoBack());
                break;
            case ApiScheme.CAN_GO_FORWARD:
                response = getBooleanMessage(GpmWebView.canGoForward());
                break;
            case ApiScheme.GET_X:
                response = getIntegerMessage(GpmWebView.getX());
                break;
            case ApiScheme.GET_Y:
                response = getIntegerMessage(GpmWebView.getY());
                break;
            case ApiScheme.GET_WIDTH:
                response = getIntegerMessage(GpmWebView.getWidth());
                break;
            case ApiScheme.GET_HEIGHT:
                response = getIntegerMessage(GpmWebView.getHeight());
                break;
        }

        return response;
    }

    /**
     * Commands that return nothing directly; events from a shown web view come back later through
     * sendWebViewMessage.
     */
    public void onAsyncMessage(GpmCommunicatorMessage message) {
        // Unlike showUrl and the other handlers, this first parse reads only the outer envelope;
        // the per-command payload is still a JSON string in webViewMessage.data and is parsed
        // again by each handler.
        Gson gson = new Gson();
        WebViewMessage webViewMessage = gson.fromJson(message.data, WebViewMessage.class);

        // Schemes with no case here, such as the sync query schemes, fall through and do nothing.
        switch (webViewMessage.scheme) {
            case ApiScheme.SHOW_URL:
                showUrl(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_FILE:
                showHtmlFile(webViewMessage);
                break;
            case ApiScheme.SHOW_HTML_STRING:
                showHtmlString(webViewMessage);
                break;
            case ApiScheme.SHOW_SAFE_BROWSING:
                showSafeBrowsing(webViewMessage);
                break;
            case ApiScheme.CLOSE:
                close();
                break;
            case ApiScheme.EXECUTE_JAVASCRIPT:
                executeJavaScript(webViewMessage);
                break;
            case ApiScheme.GO_BACK:
                goBack();
                break;
            case ApiScheme.GO_FORWARD:
                goForward();
                break;
            case ApiScheme.SET_POSITION:
                setPosition(webViewMessage);
                break;
            case ApiScheme.SET_SIZE:
                setSize(webViewMessage);
                break;
            case ApiScheme.SET_MARGINS:
                setMargins(webViewMessage);
                break;
            case ApiScheme.SHOW_WEB_BROWSER:
                showWebBrowser(webViewMessage);
                break;
            case ApiScheme.SET_FILE_DOWNLOAD_PATH:
                setFileDownloadPath();
                break;
        }
    }

    /**
     * Loads the URL held in ShowWebView.data. Events report the callback id from the outer
     * WebViewMessage, captured by the anonymous callback, not ShowWebView.callback.
     */
    public void showUrl(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback callback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String param, GpmWebViewException error) {
                // The event type travels as its enum position, so the receiving side must list the
                // types in the same order; reordering GpmWebViewCallbackType changes the numbers
                // sent.
                sendWebViewMessage(webViewMessage.callback, type.ordinal(), param, error);
            }
        };

        GpmWebView.showUrl(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, callback);
    }

    /**
     * Same flow as showUrl, except ShowWebView.data is handed to showHtmlFile as the file
     * reference.
     */
    public void showHtmlFile(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback callback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String param, GpmWebViewException error) {
                sendWebViewMessage(webViewMessage.callback, type.ordinal(), param, error);
            }
        };

        GpmWebView.showHtmlFile(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, callback);
    }

    /**
     * Same flow as showUrl, except ShowWebView.data is the HTML markup itself.
     */
    public void showHtmlString(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ShowWebView showWebView = gson.fromJson(webViewMessage.data, ShowWebView.class);

        GpmWebViewConfiguration configuration = getConfiguration(showWebView);
        GpmWebViewCallback callback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String param, GpmWebViewException error) {
                sendWebViewMessage(webViewMessage.callback, type.ordinal(), param, error);
            }
        };

        GpmWebView.showHtmlString(UnityPlayer.currentActivity, showWebView.data, configuration, showWebView.schemeList, callback);
    }

    /**
     * Uses a different payload shape from the other show commands: a url plus
     * ConfigurationSafeBrowsing instead of ShowWebView and Configuration.
     */
    public void showSafeBrowsing(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ShowSafeBrowsing showSafeBrowsing = gson.fromJson(webViewMessage.data, ShowSafeBrowsing.class);

        GpmWebViewCallback callback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType type, String param, GpmWebViewException error) {
                sendWebViewMessage(webViewMessage.callback, type.ordinal(), param, error);
            }
        };

        // Only the navigation bar color goes into this builder. Color.parseColor takes "#RRGGBB"
        // or "#AARRGGBB", so "#FF0000" gives opaque red 0xFFFF0000, and it throws
        // IllegalArgumentException for a string it cannot read.
        GpmSafeBrowsingConfiguration configuration = new GpmSafeBrowsingConfiguration.Builder()
                .navigationBarColor(Color.parseColor(showSafeBrowsing.configuration.navigationBarColor))
                .build();

        GpmWebView.showSafeBrowsing(UnityPlayer.currentActivity, showSafeBrowsing.url, configuration, callback);
    }

    /**
     * close, goBack and goForward read no payload; each acts only through the current activity.
     */
    public void close() {
        GpmWebView.close(UnityPlayer.currentActivity);
    }

    /**
     * The script string is passed through unchanged, and no result comes back to the caller from
     * here.
     */
    public void executeJavaScript(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ExecuteJavaScript executeJavaScript = gson.fromJson(webViewMessage.data, ExecuteJavaScript.class);

        GpmWebView.executeJavaScript(UnityPlayer.currentActivity, executeJavaScript.script);
    }

    public void goBack() {
        GpmWebView.goBack(UnityPlayer.currentActivity);
    }

    public void goForward() {
        GpmWebView.goForward(UnityPlayer.currentActivity);
    }

    /**
     * Gson fills x and y from the payload; a field missing from the JSON keeps the int default of
     * 0.
     */
    public void setPosition(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        Position position = gson.fromJson(webViewMessage.data, Position.class);

        GpmWebView.setPosition(UnityPlayer.currentActivity, position.x, position.y);
    }

    /**
     * width and height follow the same rule: ints, 0 when absent.
     */
    public void setSize(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        Size size = gson.fromJson(webViewMessage.data, Size.class);

        GpmWebView.setSize(UnityPlayer.currentActivity, size.width, size.height);
    }

    /**
     * The four margins are passed in left, top, right, bottom order, matching the setMargins
     * argument order.
     */
    public void setMargins(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        Margins margins = gson.fromJson(webViewMessage.data, Margins.class);

        GpmWebView.setMargins(UnityPlayer.currentActivity, margins.left, margins.top, margins.right, margins.bottom);
    }

    /**
     * Hands the url to openWebBrowser rather than to a web view of this plugin, so no callback is
     * attached.
     */
    public void showWebBrowser(final WebViewMessage webViewMessage) {
        Gson gson = new Gson();
        ShowWebBrowser showWebBrowser = gson.fromJson(webViewMessage.data, ShowWebBrowser.class);

        GpmWebView.openWebBrowser(UnityPlayer.currentActivity, showWebBrowser.url);
    }

    public void setFileDownloadPath() {
        // Not implemented for android target
    }

    /**
     * Static final Strings with literal values are compile-time constants, which is what lets them
     * serve as case labels in both switches.
     */
    private class ApiScheme {
        public static final String SHOW_URL = "gpmwebview://showUrl";
        public static final String SHOW_HTML_FILE = "gpmwebview://showHtmlFile";
        public static final String SHOW_HTML_STRING = "gpmwebview://showHtmlString";
        public static final String SHOW_SAFE_BROWSING = "gpmwebview://showSafeBrowsing";
        public static final String CLOSE = "gpmwebview://close";
        public static final String EXECUTE_JAVASCRIPT = "gpmwebview://executeJavaScript";
        public static final String GO_BACK = "gpmwebview://goBack";
        public static final String GO_FORWARD = "gpmwebview://goForward";
        public static final String IS_ACTIVE = "gpmwebview://isActive";
        public static final String CAN_GO_BACK = "gpmwebview://canGoBack";
        public static final String CAN_GO_FORWARD = "gpmwebview://canGoForward";
        public static final String SET_POSITION = "gpmwebview://setPosition";
        public static final String SET_SIZE = "gpmwebview://setSize";
        public static final String SET_MARGINS = "gpmwebview://setMargins";
        public static final String GET_X = "gpmwebview://getX";
        public static final String GET_Y = "gpmwebview://getY";
        public static final String GET_WIDTH = "gpmwebview://getWidth";
        public static final String GET_HEIGHT = "gpmwebview://getHeight";
        public static final String SHOW_WEB_BROWSER = "gpmwebview://showWebBrowser";
        public static final String SET_FILE_DOWNLOAD_PATH = "gpmwebview://setFileDownloadPath";
    }

    /**
     * Scheme set on every event message that sendWebViewMessage sends back, letting the receiver
     * tell events apart from command schemes.
     */
    private class CallbackScheme {
        public static final String WEBVIEW_CALLBACK = "gpmwebview://webViewCallback";
    }

    /**
     * Payload for the three show commands. data is the URL, file reference or markup. schemeList
     * goes to the show call as its own argument, while configuration.schemeCommandList goes into
     * the built configuration.
     */
    private class ShowWebView {
        public String data;
        public int callback;
        public Configuration configuration;
        public List<String> schemeList;

        public ShowWebView() {
            this.callback = -1;
        }
    }

    /**
     * Payload for showSafeBrowsing; configuration must be present, since its navigationBarColor is
     * read without a check.
     */
    private class ShowSafeBrowsing {
        public String url;
        public ConfigurationSafeBrowsing configuration;
    }

    private class ExecuteJavaScript {
        public String script;
    }

    private class Position {
        public int x;
        public int y;
    }

    private class Size {
        public int width;
        public int height;
    }

    /**
     * Field names match the JSON keys Gson reads, so renaming a field breaks parsing of that key.
     */
    private class Margins {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    private class ShowWebBrowser {
        public String url;
    }

    /**
     * Mirrors the GpmWebViewConfiguration builder one to one. style is a position in
     * GpmWebViewStyle, both colors are strings for Color.parseColor, and each has* flag is passed
     * next to its numbers.
     */
    private class Configuration {
        public int style;
        public int orientation;
        public String title;
        public boolean isClearCookie;
        public boolean isClearCache;
        public String backgroundColor;
        public boolean isNavigationBarVisible;
        public String navigationBarColor;
        public boolean isBackButtonVisible;
        public boolean isForwardButtonVisible;
        public boolean isCloseButtonVisible;
        public boolean supportMultipleWindows;
        public String userAgentString;
        public String addJavascript;
        public boolean hasPosition;
        public int positionX;
        public int positionY;
        public boolean hasSize;
        public int sizeWidth;
        public int sizeHeight;
        public boolean hasMargins;
        public int marginsLeft;
        public int marginsTop;
        public int marginsRight;
        public int marginsBottom;
        public boolean isBackButtonCloseCallbackUsed;
        public List<String> schemeCommandList;
    }

    /**
     * Holds the color strings for safe browsing; field names must match the JSON keys.
     */
    private class ConfigurationSafeBrowsing {
        public String navigationBarColor;
        public String navigationTextColor;
    }

    /**
     * Copies every Configuration field into the builder, so showWebView.configuration must be
     * present. style selects by position: style 1 picks the second GpmWebViewStyle constant, and a
     * value outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException. backgroundColor and
     * navigationBarColor must both parse as colors, or the show call fails before GpmWebView is
     * reached.
     */
    private GpmWebViewConfiguration getConfiguration(ShowWebView showWebView) {
        return new GpmWebViewConfiguration.Builder()
                .style(GpmWebViewStyle.values()[showWebView.configuration.style])
                .orientation(showWebView.configuration.orientation)
                .isClearCookie(showWebView.configuration.isClearCookie)
                .isClearCache(showWebView.configuration.isClearCache)
                .backgroundColor(Color.parseColor(showWebView.configuration.backgroundColor))
                .isNavigationBarVisible(showWebView.configuration.isNavigationBarVisible)
                .navigationBarColor(Color.parseColor(showWebView.configuration.navigationBarColor))
                .title(showWebView.configuration.title)
                .isBackButtonVisible(showWebView.configuration.isBackButtonVisible)
                .isForwardButtonVisible(showWebView.configuration.isForwardButtonVisible)
                .isCloseButtonVisible(showWebView.configuration.isCloseButtonVisible)
                .supportMultipleWindows(showWebView.configuration.supportMultipleWindows)
                .userAgentString(showWebView.configuration.userAgentString)
                .addJavascript(showWebView.configuration.addJavascript)
                .hasPosition(showWebView.configuration.hasPosition)
                .positionX(showWebView.configuration.positionX)
                .positionY(showWebView.configuration.positionY)
                .hasSize(showWebView.configuration.hasSize)
                .sizeWidth(showWebView.configuration.sizeWidth)
                .sizeHeight(showWebView.configuration.sizeHeight)
                .hasMargins(showWebView.configuration.hasMargins)
                .marginsLeft(showWebView.configuration.marginsLeft)
                .marginsTop(showWebView.configuration.marginsTop)
                .marginsRight(showWebView.configuration.marginsRight)
                .marginsBottom(showWebView.configuration.marginsBottom)
                .isBackButtonCloseCallbackUsed(showWebView.configuration.isBackButtonCloseCallbackUsed)
                .schemeCommandList(showWebView.configuration.schemeCommandList)
                .build();
    }

    private void sendWebViewMessage(Integer callback, Integer callbackType, String data, GpmWebViewException error) {
        WebViewMessage message = new WebViewMessage();
        message.scheme = CallbackScheme.WEBVIEW_CALLBACK;
        message.callback = callback;
        message.callbackType = callbackType;
        message.data = data;
        message.extra = null;

        // Only the exception's toString text crosses the channel, not its type or stack.
        if(error != null) {
            message.error = error.toString();
        }

        Gson gson = new Gson();
        // The empty third argument matches the sync replies built by getBooleanMessage and
        // getIntegerMessage.
        GpmCommunicatorMessage communicatorMessage = new GpmCommunicatorMessage(DOMAIN, gson.toJson(message), "");
        GpmCommunicatorPlugin.sendResponseMessage(communicatorMessage);
    }

    /**
     * Boolean.toString yields exactly "true" or "false", which the other side must parse back.
     */
    private GpmCommunicatorMessage getBooleanMessage(boolean data) {
        return new GpmCommunicatorMessage(DOMAIN, Boolean.toString(data), "");
    }

    /**
     * Integer.toString gives plain decimal with a leading minus for negatives, for example -15
     * becomes "-15".
     */
    private GpmCommunicatorMessage getIntegerMessage(int data) {
        return new GpmCommunicatorMessage(DOMAIN, Integer.toString(data), "");
    }
}
