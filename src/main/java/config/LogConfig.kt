/*
 * Serializable logging settings: an android.util.Log level plus whether logging also runs in
 * release builds, off by default.
 */
package config

import kotlinx.serialization.Serializable

@Serializable
data class LogConfig(
    val level: Int = android.util.Log.DEBUG,
    val isEnabledForReleaseBuild: Boolean = false
) {
    companion object {
        /**
         * Repeats the constructor defaults, so it equals LogConfig().
         */
        fun getDefault(): LogConfig = LogConfig(
            level = android.util.Log.DEBUG,
            isEnabledForReleaseBuild = false
        )
    }
}
