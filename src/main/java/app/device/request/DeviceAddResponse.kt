/*
 * Result of a device add: whether it succeeded, and an optional token state.
 */
package app.device.request

import model.TokenState

data class DeviceAddResponse(
    val isSuccess: Boolean,
    val tokenState: TokenState?,
)
