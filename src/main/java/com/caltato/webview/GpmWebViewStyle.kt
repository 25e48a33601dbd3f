package com.caltato.webview

/**
 * How the web view activity covers the screen. The plug-in picks a constant by its index, so the
 * order is part of the engine's protocol.
 */
enum class GpmWebViewStyle {
    /** The activity fills the screen. */
    FULLSCREEN,

    /** What lies outside the web view's window stays transparent, so the game shows through. */
    POPUP,
}
