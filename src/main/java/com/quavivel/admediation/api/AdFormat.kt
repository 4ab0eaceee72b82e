/*
 * Lists the ad formats callers can request: banner, interstitial, reward.
 */
package com.quavivel.admediation.api

/** Supported ad formats. */
public enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARD,
}
