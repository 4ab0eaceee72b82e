/*
 * Passes a result to the process handler, whose untracked-success path moves on to the next page.
 */
package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.commonbiz.network.CreditApplicationResult

internal suspend fun handleCreditResult(activity: VerifyIdentityActivity, result: CreditApplicationResult?) {
    // A null result does nothing.
    if (result != null) {
        activity.processHandler.handleSuccess(activity.getViewModel(), result, onSuccessNotTracked = { NextPageAction(activity)() })
    }
}
