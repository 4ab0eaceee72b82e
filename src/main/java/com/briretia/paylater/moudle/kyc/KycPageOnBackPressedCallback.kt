/*
 * Base back-press callback for KYC pages, enabled from creation. The factory picks the confirmed
 * variant only when isHitManualSave is true; null or false gives the default. cancel sends a
 * CANCELED flow result carrying the result callback, logs the leave click, then runs the optional
 * cancel action. The back and cancel actions can be replaced after construction.
 */
package com.briretia.paylater.moudle.kyc

import androidx.activity.OnBackPressedCallback
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.commonbiz.router.sendFlowResult
import timber.log.Timber

abstract class KycPageOnBackPressedCallback(
    private val callbackArgs: KycPageOnBackPressedCallbackArgs,
    private var backAction: (() -> Unit)? = null,
    private var cancelAction: (() -> Unit)? = null
) : OnBackPressedCallback(true) {

    companion object Factory {
        fun createCallback(isHitManualSave: Boolean?, args: KycPageOnBackPressedCallbackArgs): KycPageOnBackPressedCallback {
            Timber.d("KycPageOnBackPressedCallback::Factory $isHitManualSave")
            return if (isHitManualSave == true) KycBackPressedCallbackConfirmed(args) else KycBackPressedCallbackDefault(args)
        }
    }

    fun cancel() {
        // With no flow reference id no result is sent, but tracking and the cancel action still
        // run.
        callbackArgs.flowReferenceId?.let {
            MessageRouter.getInstance().sendFlowResult(
                flowReferenceId = it,
                event = "CANCELED",
                extra = mapOf("KYC_RESULT_CALLBACK" to callbackArgs.resultCallback)
            )
        }
        KycAnalytics.trackLeaveClick(callbackArgs.moduleName, callbackArgs.businessLine)
        cancelAction?.invoke()
    }

    fun getBackAction(): (() -> Unit)? {
        return backAction
    }

    fun setBackAction(backAction: (() -> Unit)?) {
        this.backAction = backAction
    }

    fun setCancelAction(cancelAction: (() -> Unit)?) {
        this.cancelAction = cancelAction
    }
}
