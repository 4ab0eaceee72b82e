/*
 * Serializable JWT authorization settings with a second flag for applying it to all users;
 * getDefault switches both flags off.
 */
package config

import kotlinx.serialization.Serializable

@Serializable
data class NetworkAuthorizationConfig(
    val isJwtEnabled: Boolean,
    val shouldEnableForAllUsers: Boolean = false
) {
    companion object {
        fun getDefault(): NetworkAuthorizationConfig = NetworkAuthorizationConfig(
            isJwtEnabled = false,
            shouldEnableForAllUsers = false
        )
    }
}
