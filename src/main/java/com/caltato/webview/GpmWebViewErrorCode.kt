package com.caltato.webview

/**
 * The errors that [GpmWebViewException] reports, each with the int code written to its JSON.
 */
enum class GpmWebViewErrorCode(val value: Int) {
    /** The main page of the in-app web view failed to load. */
    PAGE_LOAD_FAILED(1),

    /** No app on the device can open the URL in the in-app browser. */
    BROWSER_NOT_FOUND(2),
}
