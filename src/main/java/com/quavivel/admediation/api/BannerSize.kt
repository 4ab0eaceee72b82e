/*
 * Pairs each banner size with fixed dp dimensions, e.g. MEDIUM_RECTANGLE is 300 by 250.
 */
package com.quavivel.admediation.api

/** Banner sizes, in dp. */
public enum class BannerSize(
    public val widthDp: Int,
    public val heightDp: Int,
) {
    BANNER(widthDp = 320, heightDp = 50),
    LARGE_BANNER(widthDp = 320, heightDp = 100),
    MEDIUM_RECTANGLE(widthDp = 300, heightDp = 250),
}
