/*
 * Serializable holder for a MoEngageEnvironment choice; getDefault supplies
 * MoEngageEnvironment.DEFAULT because the constructor gives the field no default.
 */
package config

import com.moengage.core.model.environment.MoEngageEnvironment
import kotlinx.serialization.Serializable

@Serializable
data class MoEngageEnvironmentConfig(
    val environment: MoEngageEnvironment
) {
    companion object {
        fun getDefault(): MoEngageEnvironmentConfig = MoEngageEnvironmentConfig(
            environment = MoEngageEnvironment.DEFAULT
        )
    }
}
