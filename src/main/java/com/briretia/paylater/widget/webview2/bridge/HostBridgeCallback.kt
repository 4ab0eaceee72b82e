/*
 * The JsBridgeCallback of a page shown by a WebViewHost: the page's navigation (close, go back),
 * the loading indicator, its requests and tracking through the page's WebViewModel, its share
 * sheet (with the image the page sent in chunks through transferFileToDisk), its alerts and
 * status bar, campaign pop-ups, and runtime permissions through RequestPermissionsFragment (with its hint toasts),
 * the date picker of its form fields, the upload of a file it sent, its title bar and its hold on
 * Back. Calls the host does not take keep JsBridgeCallback's defaults (getPaymentMethodConfig:
 * no backend call takes an offer and campaign, so the page's asset-setup check is not answered).
 */
package com.briretia.paylater.widget.webview2.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.briretia.commonbiz.network.OfflineTimePicker
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.utils.OfflineTimePickerDialog
import com.briretia.paylater.widget.webview.common.UploadResult
import com.briretia.paylater.widget.webview.common.WebViewUploadFileDelegate
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.briretia.paylater.widget.webview2.WebViewProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.network.ShareChannelDTO
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.widget.RequestPermissionsFragment
import com.briretia.commonbiz.widget.getPermissionStatus
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.CommonPopup
import com.briretia.commonbiz.R
import com.briretia.core.utils.LoadingUtils
import com.briretia.paylater.widget.webview.common.ChunkFileAssembler
import com.briretia.paylater.widget.webview.common.ChunkMessage
import com.briretia.paylater.widget.webview.common.ChunkResult
import com.briretia.paylater.helper.popup.CampaignPopupManager
import com.briretia.paylater.share.ui.ShareImageGallerySaver
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview.share.ShareBottomSheetLauncher
import com.briretia.paylater.widget.webview.share.ShareConfig
import com.briretia.paylater.widget.webview2.WebViewHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sharecustomize.ShareCustomizeParams
import sharemodel.ShareChannel
import sharemodel.ShareContent
import wendu.dsbridge.CompletionHandler
import java.io.File
import java.util.UUID

open class HostBridgeCallback(private val host: WebViewHost, private val viewModel: WebViewModel) : JsBridgeCallback {
    private val pageSessionId = UUID.randomUUID().toString()

    /** The page's container (its web view, title bar and Back); set by the config that installs the page. */
    var page: WebViewProvider? = null

    /** The files the page sends in chunks; cleared when the host's screen is destroyed. */
    private val chunkFileAssembler: ChunkFileAssembler by lazy {
        ChunkFileAssembler().apply { host.getActivity()?.let { registerCleaner(it) } }
    }

    private val uploadFileDelegate by lazy { WebViewUploadFileDelegate(viewModel.userRepo, chunkFileAssembler, viewModel.webViewRepo) }

    /** The close data goes to the screen's caller as its result (RESULT_OK) before it closes. */
    override fun closePage(result: Bundle?) {
        if (result != null) host.getActivity()?.setResult(Activity.RESULT_OK, Intent().putExtras(result))
        host.finish()
    }

    override fun finishPage() = host.finish()

    /** The app's Back; a page that took Back (setBackHook) asks for it here, and its hook does not hold it. */
    override fun goBack() {
        val layout = page as? WebViewLayout
        if (layout?.backHookEnabled == true) layout.goBackFromPage() else host.getActivity()?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun setBackHook(enabled: Boolean) {
        host.getActivity()?.runOnUiThread { (page as? WebViewLayout)?.backHookEnabled = enabled }
    }

    /** Shows or hides the page's title bar. */
    override fun setNavigationBarVisible(visible: Boolean) {
        (page as? WebViewLayout)?.titleBar?.isVisible = visible
    }

    /**
     * The date picker of the page's form field; the pick goes back to the page's JS function
     * [OfflineTimePicker.callback] ("listenPickerResult" when it names none) as the picker with
     * the picked date as its params' value.
     */
    override fun showPicker(picker: OfflineTimePicker) {
        val activity = host.getActivity() ?: return
        activity.runOnUiThread {
            OfflineTimePickerDialog(activity, picker.fieldName.orEmpty(), picker) { date ->
                picker.params?.value = date
                page?.webView?.callHandler(picker.callback ?: "listenPickerResult", arrayOf(JSONObject(JsonUtils.toJson(picker))))
            }.show()
        }
    }

    override fun getHostActivity(): Activity? = host.getActivity()

    /** A plain page opens no native page by name: the page is told it cannot be done. */
    override fun gotoPage(pageName: String, handler: CompletionHandler<Any?>) {
        handler.complete(
            JSONObject().put("code", "GOTO_PAGE_FAILED").put("message", ResourceUtils.getString(R.string.cannot_process_request))
        )
    }

    /**
     * The page's alert as the app's popup, which only its buttons close: the last highlight button
     * with a text is its confirm button, the last normal one its cancel button; a button of type
     * close also closes the page.
     */
    override fun showAlert(params: AlertParams) {
        val activity = host.getActivity() ?: return
        val buttons = params.buttons.orEmpty().filter { !it.text.isNullOrEmpty() }
        val confirm = buttons.lastOrNull { it.display == JSAlertDisplayType.Highlight }
        val cancel = buttons.lastOrNull { it.display == JSAlertDisplayType.Normal }
        fun tapped(button: AlertButtonParams?) {
            if (button?.type == JSAlertButtonType.Close) host.finish()
        }
        CommonPopup.Builder(activity).setTitle(params.title.orEmpty()).setContent(params.content.orEmpty())
            .setCancelable(false).setShowIcon(false).setReportEvent(false)
            .setConfirmText(confirm?.text).setOnConfirmListener { tapped(confirm) }
            .setCancelText(cancel?.text).setOnCancelListener { tapped(cancel) }
            .show(activity)
    }

    /** Dark status-bar icons over a light page when [LightStatusBarParams.value] is true. */
    override fun setLightStatusBar(params: LightStatusBarParams) {
        val window = host.getActivity()?.window ?: return
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = params.value
    }

    /** [params] is the page's {"show": true|false}. */
    override fun showLoading(params: Any) {
        val activity = host.getActivity() ?: return
        if ((params as? JSONObject)?.optBoolean("show") == true) {
            LoadingUtils.showLoading(activity)
        } else {
            LoadingUtils.hideLoading(activity)
        }
    }

    override fun getPageSessionId(): String = pageSessionId

    override fun proxyRequest(request: HashMap<String, Any>, handler: CompletionHandler<Any?>) {
        host.getLifecycleOwner().lifecycleScope.launch { viewModel.handleBridgeCall(request, handler) }
    }

    override fun trackingEvent(event: HashMap<String, Any>, handler: CompletionHandler<Any?>) {
        viewModel.registerBridgeHandler(event, handler)
    }

    /**
     * Opens the share sheet with the page's content and channels; a page that names channels in
     * its "customize" keeps only those. The page's share carries no marketing campaign, so the
     * launcher reports no marketing event.
     */
    override fun share(config: ShareConfig, customizeParams: ShareCustomizeParams?) {
        val activity = host.getActivity() as? FragmentActivity ?: return
        val kept = customizeParams?.channels
        fun List<ShareChannelDTO>.toChannels() = mapNotNull { dto ->
            dto.code?.takeIf { kept == null || it in kept }?.let { ShareChannel(it, dto.name.orEmpty(), dto.icon) }
        }
        val sheetConfig = sharemodel.ShareConfig(
            content = ShareContent(config.text, config.url.orEmpty(), config.title, config.imageUri),
            channelGroups = config.channelGroups.map { it.toChannels() }.filter { it.isNotEmpty() },
            imageChannels = config.imageChannels.toChannels(),
            params = config.trackParams,
        )
        ShareBottomSheetLauncher(activity) { _, _, _ -> }.show(sheetConfig, null)
    }

    /**
     * Takes one chunk of a file the page sends and answers {"nativeCode", "uuid"}: SUCCESS for a
     * chunk taken or the file complete (its MD5 checked), CANCELED for a transfer the page drops,
     * FAILED for anything else (an unknown status, a chunk with no transfer, a wrong MD5).
     */
    override fun transferFileToDisk(params: TransferFileToDiskParams, callback: (Any?) -> Unit) {
        val status = runCatching { FileTransportStatus.fromValue(params.status) }.getOrNull()
        host.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            val result = status?.let {
                chunkFileAssembler.handleMessage(ChunkMessage(params.uuid, it, params.chunkData, params.fileName, params.hash))
            }
            val nativeCode = when (result) {
                ChunkResult.Ok, is ChunkResult.Completed -> "SUCCESS"
                ChunkResult.Cancelled -> "CANCELED"
                is ChunkResult.Error, null -> "FAILED"
            }
            callback(JSONObject().put("nativeCode", nativeCode).put("uuid", params.uuid))
        }
    }

    /**
     * Uploads the file the page sent (transferFileToDisk) under [TransferFileParams.uuid] and answers
     * {"nativeCode", "uuid", "mimeType", "resultJSON"}: SUCCESS with the backend's answer, or
     * FAILED with an UNKNOWN_ERROR answer (no such file, or the upload refused or failed).
     */
    override fun transferFile(params: TransferFileParams, callback: (Any?) -> Unit) {
        host.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            val result = uploadFileDelegate.upload(params)
            val answer = when (result) {
                is UploadResult.Success -> result.resultJson
                is UploadResult.Failure -> ApiResponse<Any>("UNKNOWN_ERROR", "UNKNOWN_ERROR", null)
            }
            val reply = mapOf("nativeCode" to result.nativeCode, "uuid" to params.uuid, "mimeType" to params.mimeType, "resultJSON" to answer)
            callback(JSONObject(JsonUtils.toJson(reply)))
        }
    }

    /** The file a finished transferFileToDisk assembled under [uuid], for the page's share image. */
    override fun getShareImageFile(uuid: String): File? = chunkFileAssembler.getAssembledFile(uuid)

    /**
     * Saves the page's base64 image (the bridge has cut its data-URI prefix) into Pictures under
     * the page's file name through [ShareImageGallerySaver]; answers {"success": true}, or
     * {"success": false, "errorCode": "SAVING_FAILED"} for data that is no image or a failed save.
     */
    override fun saveImage(fileName: String, data: String, contentType: String, callback: (Any?) -> Unit) {
        val failed = JSONObject().put("success", false).put("errorCode", "SAVING_FAILED")
        val activity = host.getActivity() ?: return callback(failed)
        host.getLifecycleOwner().lifecycleScope.launch {
            val result = runCatching {
                val image = withContext(Dispatchers.IO) {
                    File(activity.cacheDir, "page_image_${UUID.randomUUID()}")
                        .apply { writeBytes(Base64.decode(data, Base64.DEFAULT)) }
                }
                try {
                    ShareImageGallerySaver().save(host.getLifecycleOwner(), activity, Uri.fromFile(image), fileName)
                } finally {
                    image.delete()
                }
            }.getOrNull()
            callback(if (result == ShareImageGallerySaver.SaveResult.SUCCESS) JSONObject().put("success", true) else failed)
        }
    }

    /**
     * Shows the first campaign pop-up the page's conditions allow that the user has not seen
     * (CampaignPopupManager, fed by the page's addOneCampaign); the page learns whether one shows.
     * A button's LINK opens its link, a CUSTOMIZED_ACTION goes to the Flutter side's listener.
     */
    override fun showAvailableCampaign(request: CampaignRequest, handler: CompletionHandler<Any?>) {
        val activity = host.getActivity() as? FragmentActivity ?: return
        val fm = activity.supportFragmentManager
        host.getLifecycleOwner().lifecycleScope.launch {
            CampaignPopupManager.showAvailableCampaign(
                activity, UserCache.getInstance().currentUserId().orEmpty(), request.conditions.toSet(),
            )
            // The dialog's show is a pending transaction until it runs.
            val shown = !fm.isStateSaved && fm.executePendingTransactions().let { fm.findFragmentByTag("CampaignDialogFragment") != null }
            handler.complete(JSONObject(mapOf("isSuccess" to shown.toString())))
        }
    }

    override fun checkPermission(permission: String): PermissionStatus? =
        host.getActivity()?.let { getPermissionStatus(permission, it) }

    override fun requestPermission(
        permission: String,
        mutuallyExclusiveError: Boolean,
        disabledToastHint: String?,
        enabledToastHint: String?,
        disableAutoNavigateToSettings: Boolean,
        trackCode: String?,
        callback: (PermissionStatus) -> Unit,
    ) {
        val activity = host.getActivity() as? FragmentActivity ?: return callback(PermissionStatus.NotSupported)
        RequestPermissionsFragment.requestPermissions(
            activity, permissionName = permission, withChoiceDialog = false, choiceDialogUIConfig = null, goSettingConfig = null,
        ) { status ->
            val hint = if (status == PermissionStatus.Authorized) enabledToastHint else disabledToastHint
            if (!hint.isNullOrEmpty()) ToastUtils.showToast(hint)
            callback(status)
        }
    }
}
