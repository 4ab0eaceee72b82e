/*
 * Turns a payment result into user feedback. A Failure hides the loading indicator and shows its
 * message as a failure toast, or no toast if the message is null. An Error hides loading and shows
 * a popup on the top activity that cannot be cancelled.
 */
package com.briretia.paylater.moudle.paymentService

import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.LoadingUtils.hideLoading
import com.briretia.core.view.CommonPopup
import com.blankj.utilcode.util.ActivityUtils

fun PaymentResult.showError() {
    when (val result = this) {
        is PaymentResult.Failure -> {
            hideLoading()
            result.message?.let { ToastUtils.show(it, ToastType.FAIL) }
        }
        is PaymentResult.Error -> {
            hideLoading()
            // Any exception thrown while building or showing the popup is caught and dropped, so
            // the caller never sees it.
            runCatching {
                // The module name adds the code only when present: code "E42" gives
                // "ApplicationError:E42", and a null code gives "ApplicationError".
                CommonPopup.Builder(ActivityUtils.getTopActivity()).apply {
                    setTitle(result.title)
                    result.message?.let { setContent(it) }
                }.setModuleName(listOfNotNull("ApplicationError", result.code).joinToString(":"))
                    .setCancelable(false)
                    .show(ActivityUtils.getTopActivity())
            }
        }
    }
}
