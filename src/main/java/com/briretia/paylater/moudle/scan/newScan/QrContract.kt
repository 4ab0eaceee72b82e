package com.briretia.paylater.moudle.scan.newScan

import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.ViewState
import com.briretia.core.bridge.bean.QrScanBiz

/** Whether the scan screen offers the payment-code button, and whether the user's code is usable. */
enum class PaymentCodeStatus { Hidden, InActive, Active }

/** What the scan screen shows: the payment-code button's status. */
data class QrViewState(val paymentCodeStatus: PaymentCodeStatus = PaymentCodeStatus.Hidden) : ViewState

/** What the user did on the scan screen. */
sealed class QrAction : UiAction {
    /** A code read from the camera or a picked photo; [useCard] when the card line takes part. */
    data class ScanResult(val source: String, val result: String, val useCard: Boolean, val isFromAlbum: Boolean) : QrAction()

    /** The screen is shown again: the payment-code button's status is read anew. */
    object PaymentCode : QrAction()

    /** The payment-code button was tapped: the user is checked before the code is shown. */
    object UserInfo : QrAction()
}

/** What the scan view model tells its screen once. */
sealed class QrEvent : UiEvent {
    /** The BNPL check passed: the backend's link to go on with. */
    data class Redirect(val url: String?) : QrEvent()

    /** A scan or check failed, with the backend's code and message. */
    data class Failure(
        val biz: QrScanBiz,
        val errorCode: String?,
        val errorMsg: String? = null,
        val throwable: Throwable? = null,
        val extra: Any? = null,
    ) : QrEvent()

    /** The card code was taken by the backend; [scanFrom] is CAMERA or GALLERY. */
    data class CardSuccess(val scanFrom: String) : QrEvent()

    /** The user may use the payment code: open it. */
    object ShowPaymentCode : QrEvent()

    /** The KYC flow was started for a user whose payment code is not usable yet. */
    object StartKyc : QrEvent()
}
