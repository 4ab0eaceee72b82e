/*
 * Carries one serializable flag recording whether data tracking is opted in, written under the key
 * e_t_p.
 */
package app.device.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.network.data.DeviceTrackingPreference")
data class DeviceTrackingPreference(
    @SerialName("e_t_p")
    val isDataTrackingOptedIn: Boolean
)
