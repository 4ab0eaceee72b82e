/*
 * What AtomeJSBridge asks of the screen that shows the page (set with setBridgeCallBack). Each
 * screen answers the calls it supports; the others keep these defaults, which do nothing and leave
 * the page unanswered, as a page without a host would be.
 */
package com.briretia.paylater.widget.webview2.bridge

import android.app.Activity
import android.os.Bundle
import com.briretia.commonbiz.network.ChatBotUiStyle
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.commonbiz.network.OfflineTimePicker
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.user.OCREntity
import com.briretia.paylater.widget.webview.share.ShareConfig
import sharecustomize.ShareCustomizeParams
import wendu.dsbridge.CompletionHandler
import java.io.File

interface JsBridgeCallback {
    // Navigation
    /** Closes the page's screen; [result] (the page's close data under "value") goes to its caller. */
    fun closePage(result: Bundle?) {}
    /**
     * Closes the screen with no result. HostBridgeCallback finishes the host directly, whereas its
     * closePage first sets RESULT_OK with the close data.
     */
    fun finishPage() {}
    /**
     * In HostBridgeCallback, a page holding the back hook goes back in its own history, or closes
     * the screen when it has none. Otherwise the activity's Back dispatcher runs.
     */
    fun goBack() {}
    fun goToAlternativePage() {}
    fun backAndNavigate(backPoint: String?, deeplink: String?) {}
    /**
     * The default never completes handler, so the page's call gets no answer. HostBridgeCallback
     * completes it with GOTO_PAGE_FAILED.
     */
    fun gotoPage(pageName: String, handler: CompletionHandler<Any?>) {}
    fun gotoKycPage(pageName: String?, ocrEntity: OCREntity?, handler: CompletionHandler<Any?>) {}
    fun gotoRetakeOcr() {}
    /**
     * HostBridgeCallback applies the flag through runOnUiThread, since it writes
     * WebViewLayout.backHookEnabled, which every Back reads.
     */
    fun setBackHook(enabled: Boolean) {}
    fun getHostActivity(): Activity? = null
    fun onResult(params: Any, handler: CompletionHandler<Any?>) {}

    // UI
    fun showLoading(params: Any) {}
    fun showAlert(params: AlertParams) {}
    fun showPicker(picker: OfflineTimePicker) {}
    fun showGradingDialog() {}
    fun setLightStatusBar(params: LightStatusBarParams) {}
    fun setNavigationBarVisible(visible: Boolean) {}
    fun setImmersiveNavigationBar() {}
    fun setTabbarNotificationState(tabName: String, showNotification: Boolean) {}
    fun switchTabIconToRocket(tabName: String, showRocket: Boolean) {}
    fun updateKycUi(showTopProgress: Int, showNavigationBar: Int) {}
    fun updateChatBotStyle(style: ChatBotUiStyle) {}
    fun popupAutoFill(args: Any) {}
    fun onLoadCompleted() {}

    // Data, network and analytics
    fun getPageSessionId(): String? = null
    /**
     * HostBridgeCallback runs the request in the host lifecycle's coroutine scope, so the request
     * is cancelled if the screen is destroyed first.
     */
    fun proxyRequest(request: HashMap<String, Any>, handler: CompletionHandler<Any?>) {}
    fun trackingEvent(event: HashMap<String, Any>, handler: CompletionHandler<Any?>) {}
    fun trackAppsflyerEvent(eventName: String, details: Map<String, Any>) {}
    /** A page call whose params failed its schema (see parseBridgeParams). */
    fun onValidationFailed(bridgeName: String, errorCode: String, message: String) {}

    // Device
    fun checkPermission(permission: String): PermissionStatus? = null
    /**
     * callback is the page's only answer. HostBridgeCallback calls it with NotSupported when the
     * host has no FragmentActivity.
     */
    fun requestPermission(
        permission: String,
        mutuallyExclusiveError: Boolean,
        disabledToastHint: String?,
        enabledToastHint: String?,
        disableAutoNavigateToSettings: Boolean,
        trackCode: String?,
        callback: (PermissionStatus) -> Unit,
    ) {}
    fun requestPermissionList(params: RequestPermissionListParams, callback: (Map<String, String>?) -> Unit) {}
    fun readContacts(handler: CompletionHandler<Any?>) {}
    fun saveImage(fileName: String, data: String, contentType: String, callback: (Any?) -> Unit) {}
    fun downloadFile(params: DownloadFileParams, handler: CompletionHandler<Any?>) {}
    fun onDownloadFileArgsInvalid(handler: CompletionHandler<Any?>) {}
    fun transferFile(params: TransferFileParams, callback: (Any?) -> Unit) {}
    /**
     * A file's chunks must complete under its uuid before transferFile or getShareImageFile can
     * find it.
     */
    fun transferFileToDisk(params: TransferFileToDiskParams, callback: (Any?) -> Unit) {}
    fun share(config: ShareConfig, customizeParams: ShareCustomizeParams?) {}
    /**
     * Null when no finished transfer holds that uuid.
     */
    fun getShareImageFile(uuid: String): File? = null

    // Account, KYC, payment and campaigns (each joined where its own area has built it)
    fun bindEmail(handler: CompletionHandler<Any?>) {}
    fun getKycModuleInfo(): Any? = null
    fun openKycFlow(params: KycFlowParams, handler: CompletionHandler<Any?>) {}
    fun startKycProcess(kycFlowJson: String?, redirectUrl: String?, kycResultCallback: String?, handler: CompletionHandler<Any?>) {}
    fun submitKycModuleError(error: OfflineKycSubmitError) {}
    fun submitKycModuleSuccess(result: OfflineKycSubmitResult) {}
    fun handleAuditingStatus(params: HashMap<String, Any>) {}
    fun triggerIvs(extraJson: String?, taskPath: String?, extras: Bundle, handler: CompletionHandler<Any?>) {}
    fun termsResult(accepted: Boolean) {}
    fun getPaymentMethodConfig(
        offerId: String?,
        campaignId: String?,
        deeplink: Boolean,
        callback: (code: String?, message: String?, response: Any?) -> Unit,
    ) {}
    fun processActionForm(result: (Map<String, Any?>) -> Unit, data: () -> Map<String, Any>) {}
    /**
     * HostBridgeCallback completes handler with isSuccess as the string "true" or "false", after
     * the campaign dialog's pending transaction has run.
     */
    fun showAvailableCampaign(request: CampaignRequest, handler: CompletionHandler<Any?>) {}
}
