/*
 * Collects the settings of a web view screen (style, orientation, cookie and cache clearing,
 * colors, navigation bar buttons, window and JavaScript options, optional position, size and
 * margins, and scheme commands) into one Serializable value. Callers create a Builder, which
 * starts from fixed defaults, change the settings they need through chained setters, and call
 * build(). build() copies the Builder's current values into the private constructor, so the
 * Builder can keep changing and build again without altering configurations already made.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * The constructor is private, so outside code reaches it through Builder instead of passing all 27
 * arguments. Every property is a var, so a built configuration can still be changed, and the
 * data-class equals and hashCode compare all of these properties. For Java serialization to
 * succeed, the GpmWebViewStyle value and the list given as schemeCommandList must be serializable
 * too.
 */
data class GpmWebViewConfiguration private constructor
(
    var style: GpmWebViewStyle,
    var orientation: Int,
    var isClearCookie: Boolean,
    var isClearCache: Boolean,
    var backgroundColor: Int,

    var isNavigationBarVisible: Boolean,
    var title: String?,
    var isBackButtonVisible: Boolean,
    var isForwardButtonVisible: Boolean,
    var isCloseButtonVisible: Boolean,
    var navigationBarColor: Int,

    var supportMultipleWindows: Boolean,
    var userAgentString: String?,
    var addJavascript: String?,

    var hasPosition: Boolean,
    var positionX: Int,
    var positionY: Int,
    var hasSize: Boolean,
    var sizeWidth: Int,
    var sizeHeight: Int,
    var hasMargins: Boolean,
    var marginsLeft: Int,
    var marginsTop: Int,
    var marginsRight: Int,
    var marginsBottom: Int,

    var isBackButtonCloseCallbackUsed: Boolean,
    var schemeCommandList: List<String>?
): Serializable
{
    class Builder
    {
        // These initial values are what a configuration gets for any setting its caller never
        // sets, for example a fullscreen style with a visible navigation bar and back button but
        // hidden forward and close buttons.
        private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
        private var orientation: Int = 0
        private var isClearCookie: Boolean = false
        private var isClearCache: Boolean = false
        private var backgroundColor: Int = Color.WHITE
        private var isNavigationBarVisible: Boolean = true
        private var title: String? = null
        private var isBackButtonVisible: Boolean = true
        private var isForwardButtonVisible: Boolean = false
        private var isCloseButtonVisible: Boolean = false
        // The hex string is parsed each time a Builder is created; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        private var supportMultipleWindows: Boolean = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null

        // Each has flag is stored separately from its values: calling positionX(100) without
        // hasPosition(true) still builds a configuration with hasPosition false and positionX 100,
        // because neither the setters nor build() link the flag to the numbers.
        private var hasPosition: Boolean = false
        private var positionX: Int = 0
        private var positionY: Int = 0
        private var hasSize: Boolean = false
        private var sizeWidth: Int = 0
        private var sizeHeight: Int = 0
        private var hasMargins: Boolean = false
        private var marginsLeft: Int = 0
        private var marginsTop: Int = 0
        private var marginsRight: Int = 0
        private var marginsBottom: Int = 0

        private var isBackButtonCloseCallbackUsed: Boolean = false
        private var schemeCommandList: List<String>? = null

        // Every setter stores its argument as given and returns the same Builder, so calls chain
        // and a repeated call keeps only the last value; no setter checks ranges.
        fun style(style: GpmWebViewStyle): Builder
        {
            this.style = style
            return this
        }

        fun orientation(orientation: Int): Builder
        {
            this.orientation = orientation
            return this
        }

        fun isClearCookie(isClearCookie: Boolean): Builder
        {
            this.isClearCookie = isClearCookie
            return this
        }

        fun isClearCache(isClearCache: Boolean): Builder
        {
            this.isClearCache = isClearCache
            return this
        }

        fun backgroundColor(backgroundColor: Int): Builder
        {
            this.backgroundColor = backgroundColor
            return this
        }

        fun isNavigationBarVisible(isNavigationBarVisible: Boolean): Builder
        {
            this.isNavigationBarVisible = isNavigationBarVisible
            return this
        }

        // The nullable setters (title, userAgentString, addJavascript, schemeCommandList) accept
        // null, which puts the value back to its default of null.
        fun title(title: String?): Builder
        {
            this.title = title
            return this
        }

        fun isBackButtonVisible(isBackButtonVisible: Boolean): Builder
        {
            this.isBackButtonVisible = isBackButtonVisible
            return this
        }

        fun isForwardButtonVisible(isForwardButtonVisible: Boolean): Builder
        {
            this.isForwardButtonVisible = isForwardButtonVisible
            return this
        }

        fun isCloseButtonVisible(isCloseButtonVisible: Boolean): Builder
        {
            this.isCloseButtonVisible = isCloseButtonVisible
            return this
        }

        fun navigationBarColor(navigationBarColor: Int): Builder
        {
            this.navigationBarColor = navigationBarColor
            return this
        }

        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder
        {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        fun userAgentString(userAgentString: String?): Builder
        {
            this.userAgentString = userAgentString
            return this
        }

        fun addJavascript(addJavascript: String?): Builder
        {
            this.addJavascript = addJavascript
            return this
        }

        fun hasPosition(hasPosition: Boolean): Builder
        {
            this.hasPosition = hasPosition
            return this
        }

        fun positionX(positionX: Int): Builder
        {
            this.positionX = positionX
            return this
        }

        fun positionY(positionY: Int): Builder
        {
            this.positionY = positionY
            return this
        }

        fun hasSize(hasSize: Boolean): Builder
        {
            this.hasSize = hasSize
            return this
        }

        fun sizeWidth(sizeWidth: Int): Builder
        {
            this.sizeWidth = sizeWidth
            return this
        }

        fun sizeHeight(sizeHeight: Int): Builder
        {
            this.sizeHeight = sizeHeight
            return this
        }

        fun hasMargins(hasMargins: Boolean): Builder
        {
            this.hasMargins = hasMargins
            return this
        }

        fun marginsLeft(marginsLeft: Int): Builder
        {
            this.marginsLeft = marginsLeft
            return this
        }

        fun marginsTop(marginsTop: Int): Builder
        {
            this.marginsTop = marginsTop
            return this
        }

        fun marginsRight(marginsRight: Int): Builder
        {
            this.marginsRight = marginsRight
            return this
        }

        fun marginsBottom(marginsBottom: Int): Builder
        {
            this.marginsBottom = marginsBottom
            return this
        }

        fun isBackButtonCloseCallbackUsed(isBackButtonCloseCallbackUsed: Boolean): Builder
        {
            this.isBackButtonCloseCallbackUsed = isBackButtonCloseCallbackUsed
            return this
        }

        // The list reference is kept as passed, so a later change the caller makes to a mutable
        // list shows up in the Builder and in every configuration built from it.
        fun schemeCommandList(schemeCommandList: List<String>?): Builder
        {
            this.schemeCommandList = schemeCommandList
            return this
        }

        // Each call creates a new configuration from the Builder's values at that moment.
        fun build(): GpmWebViewConfiguration
        {
            // Arguments are positional and must follow the constructor's order; since many
            // neighbours share a type, such as the four margin Ints or the visibility Booleans, a
            // swap would still compile but put values in the wrong properties.
            return GpmWebViewConfiguration(
                style,
                orientation,
                isClearCookie,
                isClearCache,
                backgroundColor,
                isNavigationBarVisible,
                title,
                isBackButtonVisible,
                isForwardButtonVisible,
                isCloseButtonVisible,
                navigationBarColor,
                supportMultipleWindows,
                userAgentString,
                addJavascript,
                hasPosition,
                positionX,
                positionY,
                hasSize,
                sizeWidth,
                sizeHeight,
                hasMargins,
                marginsLeft,
                marginsTop,
                marginsRight,
                marginsBottom,
                isBackButtonCloseCallbackUsed,
                schemeCommandList
            )
        }
    }
}
