/*
 * Extension functions on the QR capture screen that route a scanned link, ask for camera access,
 * show a scan guide dialog and open FAQ or payment confirmation web pages. A link string is
 * parsed, then resolved in a main-thread coroutine, and the handler's boolean result goes back
 * through the callback. Granting camera permission leads on to checkScanGuide. The guide popup
 * returns its chosen action URL through a fragment result keyed "QrScanGuideResult". All web pages
 * open through WebRouter.
 */
package com.briretia.paylater.moudle.scan.newScan.tools

import android.net.Uri

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import permissions.PermissionHelper

import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.permission.config.SettingsConfig
import com.briretia.commonbiz.permission.list.Camera
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.bridge.bean.QrScanGuideData
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
import com.briretia.paylater.moudle.web.WebRouter
import com.briretia.paylater.widget.webview2.Argument

import appcontext.AppContainer
import guide.GuideDialogFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import proto.ActionOuterClass

fun QRCaptureActivity.handleDeeplink(
    url: String?,
    callback: ((linkHandled: Boolean) -> Unit)?
) {
    // A null url, or a parse that throws, gives null, so the callback gets false and no coroutine
    // is launched.
    val uri = url?.let { u ->
        try {
            Uri.parse(u)
        } catch (e: Throwable) {
            null
        }
    }
    if (uri == null) {
        callback?.invoke(false)
        return
    }
    lifecycleScope.launch(Dispatchers.Main) {
        val pair =
            deepLinkHandler.resolve(uri)
        // paymentIntentHelper is cleared whatever resolve returned, and only the first element of
        // the pair reaches the callback.
        paymentIntentHelper.clear()
        callback?.invoke(pair.first)
    }
}

fun QRCaptureActivity.requestCameraPermission() {
    val settingsConfig = SettingsConfig.create(
        StringUtils.getString(R.string.request_camera),
        listOf(
            StringUtils.getString(R.string.camera_open_seting)
        ),
        StringUtils.getString(R.string.open_settings),
        StringUtils.getString(R.string.not_now)
    )
    PermissionHelper.request(
        this,
        Option(
            permission = Camera(
                settingsConfig = settingsConfig
            ),
            forceAuthed = false
        )
    ) {
        // A denied result does nothing further, so the guide check runs only after authorization.
        if (it.isAuthorized(this)) {
            checkScanGuide()
        }
    }
}

fun FragmentActivity.showGuidePopup(
    showCache: Boolean,
    isEmbedded: Boolean,
    data: QrScanGuideData,
    showBiz: Array<QrScanBiz>,
    enterSource: String,
    callback: (String?) -> Unit,
) {
    // 如果有 code 则不走 App 自定义 dialog
    val dialog = if (!data.code.isNullOrEmpty()) {
        null
    } else {
        AppContainer.getInstance().configService().createScanGuide(showCache, isEmbedded)
    }

    // If no custom dialog was created, or toDialog returns null, the factory builds one from the
    // guide data.
    val guideDialog: DialogFragment = dialog?.toDialog()
        ?: GuideDialogFactory.create(data, showBiz, isEmbedded, enterSource)

    // The listener is tied to this activity's lifecycle, and a later call with the same key
    // replaces it.
    supportFragmentManager.setFragmentResultListener(
        "QrScanGuideResult", this
    ) { resultKey, bundle ->
        if ("QrScanGuideResult" != resultKey) return@setFragmentResultListener
        val action = bundle.getString("actionUrl")
        // A missing or empty actionUrl is passed on as null.
        callback(action.takeUnless { it.isNullOrEmpty() })
    }

    // Showing waits until the activity is resumed, so the fragment transaction never runs after
    // state is saved.
    lifecycleScope.launchWhenResumed {
        guideDialog.show(supportFragmentManager, "QrScanGuideTag")
    }
}

fun QRCaptureActivity.tryOpenFaq(source: String): Boolean {
    // "CARD_HOME" selects the card home FAQ, and every other source gets the scan FAQ chosen by
    // isProcessEnabled().
    val faqUrl = if ("CARD_HOME" == source) {
        AppContainer.getInstance().configService().cardHomeFaqUrl()
    } else {
        AppContainer.getInstance().configService().scanFaqUrl(isProcessEnabled())
    }

    // An empty URL means nothing is tracked or opened, and the caller gets false.
    if (faqUrl.isEmpty()) return false

    AnalyticsTracker.track(
        action = ActionOuterClass.Action.FAQClick,
        params = mapOf("faqLink" to faqUrl)
    )

    WebRouter.open(
        this, Argument(
            loadURL = faqUrl,
            title = getString(R.string.me_faq),
        )
    )
    return true
}

fun QRCaptureActivity.openPaymentConfirmation(scanFrom: String) {
    WebRouter.open(
        this, Argument(
            loadURL = "https://" + AppContainer.getInstance().configService()
                .webHost() + "/qr/payment-confirmation",
        )
    )
    // Finishing the scanner after opening the page takes it off the back stack.
    finish()
}
