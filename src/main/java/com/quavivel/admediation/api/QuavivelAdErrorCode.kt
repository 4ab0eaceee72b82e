/*
 * Public error categories, from argument and identity checks through initialization,
 * configuration, placement lookup, loading, showing and teardown.
 */
package com.quavivel.admediation.api

/** Public ad error categories. */
public enum class QuavivelAdErrorCode {
    INVALID_ARGUMENT,
    INVALID_JOLI_SOURCE,
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_CONFLICT,
    SETTINGS_UNAVAILABLE,
    CONFIGURATION_INVALID,
    SCENE_NOT_FOUND,
    NO_AVAILABLE_PLACEMENT,
    UNSUPPORTED_AD_FORMAT,
    AD_LOAD_FAILED,
    AD_SHOW_FAILED,
    AD_CONSUMED,
    SDK_DESTROYED,
}
