/*
 * Turns a failed QR scan into user feedback on the capture activity. An HTTP business error picks
 * a dialog or a scan guide by its error code. An unsupported code shows a fixed guide. A socket
 * failure shows a toast and then retries after a delay. Any other failure refreshes at once and
 * shows a toast. Dialog paths call refreshAction only when the positive button is pressed.
 */
package com.briretia.paylater.moudle.scan.newScan.error

import android.content.Context
import com.briretia.commonbiz.R
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.bridge.bean.QrScanGuideBody
import com.briretia.core.bridge.bean.QrScanGuideButton
import com.briretia.core.bridge.bean.QrScanGuideData
import com.briretia.core.bridge.bean.QrScanGuideMessage
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
import com.blankj.utilcode.util.GsonUtils
import kotlinx.coroutines.delay
import java.net.SocketException

/**
 * These business codes get a scan guide instead of a plain dialog. They are matched with `in`
 * below.
 */
private val qrErrorCodes = arrayOf(
    "USER_KYC_REQUIRED",
    "USER_UNDER_REVIEW",
    "USER_STATUS_EXCEPTION",
    "UNDER_MAINTENANCE",
    "PRODUCT_LINE_NOT_APPLIED",
    "PRODUCT_LINE_CREDIT_REVIEWING",
    "PRODUCT_LINE_CREDIT_FROZEN",
)

suspend fun QRCaptureActivity.handleQrError(
    biz: QrScanBiz,
    errorCode: String?,
    errorMessage: String?,
    ex: Throwable?,
    errorData: Any?,
    refreshAction: () -> Unit
) {
    //业务错误信息优先处理
    if (ex is AtomeHttpException) {
        // A null code matches neither the literal branches nor qrErrorCodes, so it falls to the
        // else dialog.
        when (errorCode) {
            "INVALID_FORMAT",
            "MISSING_REQUIRED_FIELDS",
            "CREDIT_ACCOUNT_ABNORMAL",
            "EXPIRED",
            "AMOUNT_EXCEEDS_LIMIT" -> {
                CommonPopup.Builder(this)
                    .setTitle(errorMessage ?: getString(R.string.your_request_process_failed))
                    .setConfirmText(StringUtils.getString(R.string.ok)).setOnConfirmListener({
                        refreshAction()
                    }).show(this)
            }

            "NOT_ALLOW_SCAN_ATOME_QR" -> {
                CommonPopup.Builder(this)
                    .setTitle(getString(R.string.title_mid_interception_alert))
                    .setContent(errorMessage ?: getString(R.string.context_mid_interception_alert))
                    .setConfirmText(StringUtils.getString(R.string.button_got_it)).setOnConfirmListener({
                        refreshAction()
                    }).show(this)
            }

            in qrErrorCodes -> {
                // Round-trips errorData through JSON to turn the untyped payload into
                // QrScanGuideData. If parsing throws or yields null, a default guide with one
                // got-it button is used.
                val guideData = runCatching {
                    GsonUtils.fromJson(
                        GsonUtils.toJson(errorData),
                        QrScanGuideData::class.java
                    )
                }.getOrNull() ?: QrScanGuideData(
                    code = "SUCCESS", message = QrScanGuideMessage(
                        buttons = listOf(
                            QrScanGuideButton(resources.getString(R.string.got_it))
                        )
                    )
                )
                val bnpl = getSupportedBizs()
                guideData.biz = biz
                guideData.code = errorCode

                // Offers every supported biz when the scan came from CARD_HOME or when biz is
                // unsupported; otherwise offers only the failing biz. For example, Card from
                // another page, with Card supported, gives [Card].
                val types =
                    if (sourcePage == "CARD_HOME" || !bnpl.contains(biz)) bnpl
                    else arrayOf(biz) // have guide
                showQrGuide(guideData, types)

            }

            else -> {
                CommonPopup.Builder(this)
                    .setTitle(errorMessage ?: getString(R.string.unknown_error))
                    .setConfirmText(StringUtils.getString(R.string.ok)).setOnConfirmListener({
                        refreshAction()
                    })
                    .show(this)
            }
        }
        // Returning here keeps business errors from also reaching the generic refresh and toast at
        // the end.
        return
    } else if ("UnSupportedQrCode" == errorCode) {
        // A non-HTTP unrecognised code shows a guide limited to Card on CARD_HOME and listing all
        // supported bizs elsewhere.
        showQrGuide(QrScanGuideData(code = errorCode,
            message = QrScanGuideMessage(
                title = getString(R.string.scan_multi_unrecognized_popup_title),
                body = getString(R.string.scan_multi_unrecognized_popup_desc),
                buttons = listOf(
                    QrScanGuideButton(resources.getString(R.string.scan_multi_unrecognized_popup_button_got_it))
                )
            )), if (sourcePage == "CARD_HOME") arrayOf(QrScanBiz.Card) else getSupportedBizs())
        return
    } else if (ex is SocketException) {
        ToastUtils.showToast(getString(R.string.no_internet_toast))
        // The scan resumes only 3.5 seconds after the no-internet toast.
        delay(3500)
        refreshAction()
        return
    }

    // Fallback for any other failure: the scan restarts immediately, then the message, or the
    // no-internet text when it is null, is toasted.
    refreshAction()
    ToastUtils.showToast(
        errorMessage ?: getString(R.string.no_internet_toast)
    )
}

/**
 * Builds a one-entry guide body list from the BNPL string; cardGuideBodies does the same with the
 * card string.
 */
fun bnplGuideBodies(context: Context) = listOf(
    QrScanGuideBody(
        body = context.getString(R.string.scan_multi_unrecognized_popup_bnpl)
    )
)

fun cardGuideBodies(context: Context) = listOf(
    QrScanGuideBody(
        body = context.getString(R.string.scan_multi_unrecognized_popup_card)
    )
)
