/*
 * Starts the security verification for step 1 of biometrics enabling. It hides the loading
 * indicator and passes the request to IVSManager.verify, tagged with a FROM value of
 * BIOMETRICS_ENABLE. It then emits a ShowMessages event that maps the returned verification id to
 * the IVS message type.
 */
package com.briretia.paylater.moudle.main.ui.settings

import androidx.core.os.bundleOf
import com.briretia.commonbiz.router.MessageType
import com.briretia.paylater.challenge.IVSManager

/**
 * Step1 分支：触发安全验证
 */
internal suspend fun CommonSettingsViewModel.verifyBiometricsEnableStep1(
    request: Any?
) {
    sendEvent(SettingsEvent.Loading(false))
    val verificationId = IVSManager.verify(
        request,
        bundleOf("FROM" to "BIOMETRICS_ENABLE"),
        object : IVSManager.VerificationCallback {
            override fun onVerificationError(data: Map<*, *>) {
                // Only an "ERROR" code raises VerificationFailed; any other result is ignored here.
                if (data["code"] == "ERROR") {
                    // The this@ label makes the call go to the view model's sendEvent rather than
                    // to the anonymous callback object.
                    this@verifyBiometricsEnableStep1.sendEvent(SettingsEvent.VerificationFailed)
                }
            }
        }
    )
    sendEvent(SettingsEvent.ShowMessages(mapOf(verificationId to MessageType.MESSAGE_TYPE_IVS)))
}
