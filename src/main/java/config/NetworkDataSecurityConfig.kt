/*
 * Serializable network encryption settings with an on/off flag and separate encoded keys for debug
 * and release builds.
 */
package config

import kotlinx.serialization.Serializable

@Serializable
data class NetworkDataSecurityConfig(
    val isEncryptionEnabled: Boolean,
    val encryptionEncodedDebugKey: String,
    val encryptionEncodedReleaseKey: String,
) {
    companion object {
        /**
         * No field has a constructor default, so this gives the disabled value with both key
         * strings empty.
         */
        fun getDefault(): NetworkDataSecurityConfig = NetworkDataSecurityConfig(
            isEncryptionEnabled = false,
            encryptionEncodedDebugKey = "",
            encryptionEncodedReleaseKey = ""
        )
    }
}
