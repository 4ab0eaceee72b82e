package com.briretia.paylater.moudle.paymentService

import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.hideLoading
import com.briretia.core.view.CommonDialog
import com.blankj.utilcode.util.ActivityUtils

/**
 * Failure gives a toast and Error a non-cancelable dialog; both hide the loading indicator first.
 */
fun PaymentResult.showError() {
    when (val result = this) {
        is PaymentResult.Failure -> {
            hideLoading()
            result.message?.let { ToastUtils.show(it, ToastType.FAIL) }
        }
        is PaymentResult.Error -> {
            hideLoading()
            // Any exception while building or showing the dialog is swallowed, so reporting an
            // error cannot crash.
            runCatching {
                CommonDialog.Builder(ActivityUtils.getTopActivity()).apply {
                    setTitle(result.title)
                    result.message?.let { setMessage(it) }
                }.setType("ApplicationError")
                    .setCode(result.code)
                    .setCancelable(false)
                    .show(ActivityUtils.getTopActivity())
            }
        }
    }
}
