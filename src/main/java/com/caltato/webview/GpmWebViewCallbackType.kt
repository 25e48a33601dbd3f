package com.caltato.webview

/**
 * The events sent to [GpmWebViewCallback]. The plug-in sends the ordinal, so the order of
 * declaration is part of the engine's protocol.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    SCHEME_EVENT,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE,
    BACK_BUTTON_CLOSE,
}
