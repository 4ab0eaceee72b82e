/*
 * Calls LoadingUtils.hideLoading through a suspending invoke operator, so an instance is called
 * like a function.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.core.utils.LoadingUtils

class VerifyNextSuspendLambda {
    suspend operator fun invoke() {
        LoadingUtils.hideLoading()
    }
}
