/*
 * Serializable metadata listing integrations. The fixed serial name keeps its serialized identity
 * independent of this package name.
 */
package network.config

import integration.Integration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.network.config.ConfigMeta")
internal data class ConfigMeta(
    val integrations: List<Integration>
)
