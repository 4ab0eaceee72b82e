/*
 * Shows the shared loading indicator through LoadingUtils when called from a coroutine.
 */
package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.core.utils.LoadingUtils

suspend fun verifyNextLoadingStep() {
    LoadingUtils.showLoading()
}
