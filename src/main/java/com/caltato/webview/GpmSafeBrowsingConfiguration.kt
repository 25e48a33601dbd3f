package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * Configuration for GpmWebView Safe Browsing.
 * Create an instance of this class using [Builder] interface and set to showSafeBrowsing.
 */
data class GpmSafeBrowsingConfiguration private constructor(
    var navigationBarColor: Int,
) : Serializable {
    /**
     * The primary constructor is private, so this Builder is the only way to create a
     * configuration. Fields left unset keep their defaults.
     */
    class Builder {
        /**
         * This default colour is parsed again for each Builder. Call navigationBarColor to replace
         * it with an ARGB int.
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        fun navigationBarColor(navigationBarColor: Int): Builder {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun build(): GpmSafeBrowsingConfiguration {
            return GpmSafeBrowsingConfiguration(
                navigationBarColor,
            )
        }
    }
}
