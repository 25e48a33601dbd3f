package com.caltato.webview.internal

import android.util.Log

/** The library's log, written to [Log]. */
object Logger {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
