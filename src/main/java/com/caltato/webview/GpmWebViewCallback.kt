package com.caltato.webview

/**
 * Interface for handling callbacks from the [GpmWebView].
 */
interface GpmWebViewCallback {
    /**
     * Called when a specific event occurs in the WebView.
     *
     * @param eventType The type of callback event.
     * @param data Optional value associated with the event.
     * @param error Optional [GpmWebViewException] if the event is an error type.
     */
    fun onEvent(
        eventType: GpmWebViewCallbackType,
        data: String?,
        error: GpmWebViewException?,
    ) {
        // Default implementation does nothing
    }
}
