/*
 * Decodes toast outcomes from the JSON strings success and failed, then converts them to the app's
 * ToastType for display.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.core.utils.ToastType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ShowToastType {
    @SerialName("success")
    Success,
    @SerialName("failed")
    Failed;

    /**
     * The when has no else branch, so a new constant won't compile until it is given a ToastType.
     */
    fun toToastType(): ToastType {
        return when (this) {
            Success -> ToastType.SUC
            Failed -> ToastType.FAIL
        }
    }
}
