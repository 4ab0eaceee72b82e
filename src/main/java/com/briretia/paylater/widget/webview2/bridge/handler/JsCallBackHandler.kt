/*
 * Turns calls from the web page's bridge into native actions: permission prompts, alert dialogs,
 * image saving, chunked file transfer and upload, downloads, campaign popups, result screens, KYC
 * and IVS flows, and closing the container. Almost every method reads the current activity,
 * lifecycle owner or fragment manager from iHostBrowse at call time, and returns without acting
 * when the activity is gone. Replies go back through the `a_2` handler passed in, a Kotlin
 * callback, or `webView.t`. Some state is shared across calls. requestResult and requestKycResult
 * store handlers that the listeners registered in init later invoke. referenceIds collects the ids
 * from KYC and IVS starts and is republished to the config store. One lazily built
 * ChunkFileAssembler backs transferFileToDisk, getTransferredFile and the upload delegate.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.flutter.event.MethodEvent
import com.briretia.commonbiz.network.OfflineTimePicker
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.permission.PermissionRequester
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.permission.config.copySettingsConfig
import com.briretia.commonbiz.permission.flow.step.CheckAllPermissionAuthed
import com.briretia.commonbiz.permission.flow.step.StepStatus
import com.briretia.commonbiz.permission.list.GroupPermission
import com.briretia.commonbiz.permissionpopup.PermissionPopupStyle
import com.briretia.commonbiz.permissionpopup.PermissionPopupWrapper
import com.briretia.commonbiz.router.MessageType
import com.briretia.commonbiz.router.setRouteResult
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.utils.JsonUtils
import com.briretia.core.view.CommonDialog
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.challenge.IVSManager
import com.briretia.paylater.challenge.task.KycFinishedTask
import com.briretia.paylater.challenge.task.WebTask
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.helper.popup.CampaignPopupDispatcher
import com.briretia.paylater.moudle.kyc.BnplKycFlowParams
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycFlowResult
import com.briretia.paylater.moudle.kyc.task.ComposeFlowDataTask
import com.briretia.paylater.moudle.kyc.task.FetchEnumTypesTask
import com.briretia.paylater.moudle.kyc.task.KycPageConfigFactory
import com.briretia.paylater.moudle.kyc.task.KycPageListMapper
import com.briretia.paylater.moudle.kyc.task.KycRequest
import com.briretia.paylater.moudle.kyc.task.LaunchKycPageTask
import com.briretia.paylater.moudle.kyc.task.ModuleMatrixToPageListTask
import com.briretia.paylater.moudle.kyc.task.ParseCreditApplicationFlowTask
import com.briretia.paylater.moudle.kyc.task.PeekTaskWrapper
import com.briretia.paylater.moudle.kyc.task.PrefetchEnumTypesTask
import com.briretia.paylater.moudle.kyc.task.TaskChainBuilder
import com.briretia.paylater.moudle.kyc.task.card.CardCashRequestApiTask
import com.briretia.paylater.moudle.main.ui.parseFlutterParams
import com.briretia.paylater.moudle.web.AutoFillDialog
import com.briretia.paylater.share.executor.ShareTargetType
import com.briretia.paylater.utils.ImageSaveUtils
import com.briretia.paylater.utils.OfflineTimePickerDialog
import com.briretia.paylater.widget.webview.common.ChunkFileAssembler
import com.briretia.paylater.widget.webview.common.ChunkResult
import com.briretia.paylater.widget.webview.common.DownloadStatus
import com.briretia.paylater.widget.webview.common.UploadResult
import com.briretia.paylater.widget.webview.common.WebViewUploadFileDelegate
import com.briretia.paylater.widget.webview.share.ShareBottomSheetLauncher
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.PageDataProvider
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.CampaignParams
import com.briretia.paylater.widget.webview2.bridge.DownloadRequestParams
import com.briretia.paylater.widget.webview2.bridge.JSAlertActionType
import com.briretia.paylater.widget.webview2.bridge.JSAlertButton
import com.briretia.paylater.widget.webview2.bridge.JSAlertButtonType
import com.briretia.paylater.widget.webview2.bridge.JSAlertData
import com.briretia.paylater.widget.webview2.bridge.JSAlertDisplayType
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.MultiPermissionParams
import com.briretia.paylater.widget.webview2.bridge.OpenKycFlowParams
import com.briretia.paylater.widget.webview2.bridge.PermissionDialogParams
import com.briretia.paylater.widget.webview2.bridge.TransferFileParams
import com.briretia.paylater.widget.webview2.bridge.TransferFileToDiskParams
import com.briretia.paylater.widget.webview2.bridge.toChunkFileRequest
import com.briretia.paylater.widget.webview2.config.IWebConfigModule
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken
import keyboard.KeyboardUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import payment.PaymentIntent
import permissionconfig.copyGlideConfig
import permissionutils.allPermissions
import permissionutils.getPermissionStatus
import permissionutils.getPermissionStatusMap
import services.ServiceLocator
import sharecallback.ShareLaunchCallback
import shareconfig.ShareConfig
import timber.log.Timber
import verification.VerificationCallback
import wendu.dsbridge.DWebView
import wendu.dsbridge.a_2
import java.io.File
import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference

/**
 * Abstract, so only a subclass can be created. Its collaborators arrive through the constructor
 * and are kept for the object's lifetime, while the activity is never stored and is always re-read
 * from iHostBrowse.
 */
abstract class JsCallBackHandler(
    private val webView: DWebView,
    private val webViewModel: WebViewModel,
    private val iHostBrowse: WebViewHost,
    private val iWebConfigModule: IWebConfigModule,
    private val args: Bundle,
    private val appsFlyer: AppsFlyerService,
    private val userRepo: UserRepo,
    private val deepLinkHandler: DeepLinkHandler,
    private val enumTypesHelper: EnumTypesHelper,
    private val webMessageRouteHandler: LifecycleHandler,
    private val paymentIntent: PaymentIntent
) : JsBridgeCallback {

    /**
     * Set only by requestResult, and read by resultCallbackOf. A later request replaces the
     * earlier handler, and nothing here clears it after a result is delivered.
     */
    private var resultCallback: a_2? = null
    /**
     * Set only inside requestKycResult's UI-thread block, and only when a fragment manager exists.
     * kycResultCallbackOf reads it, and nothing here clears it.
     */
    private var kycResultCallback: a_2? = null
    /**
     * Reference id → message type for every flow started by startKYCProcess (MESSAGE_TYPE_KYC) or
     * startIvsChallenge (MESSAGE_TYPE_IVS). After each insert the map is put into the config store
     * under "referenceIds", and no code here removes entries.
     */
    private var referenceIds = mutableMapOf<String, MessageType>()
    /**
     * Created on first use and bound to the activity present at that moment. Because the lazy
     * block runs once, an assembler first touched while there is no activity is never bound later.
     */
    private val chunkFileAssembler: ChunkFileAssembler by lazy {
        ChunkFileAssembler().apply {
            iHostBrowse.getActivity()?.let { bind(it) }
        }
    }

    /**
     * Built on the first upload and handed the same assembler instance, so uploads,
     * transferFileToDisk and getTransferredFile all share one assembler.
     */
    private val uploadFileDelegate: WebViewUploadFileDelegate by lazy {
        WebViewUploadFileDelegate(
            userRepo = userRepo,
            chunkFileAssembler = chunkFileAssembler
        )
    }

    /**
     * Registers the KYC and generic result listeners once, at construction. If the host has no
     * fragment manager at that point, nothing is registered and the handlers stored by
     * requestResult/requestKycResult are never reached.
     */
    init {
        iHostBrowse.getHostFragmentManager()?.let { manager ->
            ResultFragmentLauncher.register(
                manager,
                iHostBrowse.getLifecycleOwner(),
                { result -> kycResultCallbackOf(result) },
                { result -> resultCallbackOf(result) }
            )
        }
    }

    /**
     * Runs in the host lifecycle's scope, so the view-model work is cancelled when that lifecycle
     * is destroyed. The handler is passed through untouched.
     */
    override fun trackingEvent(map: HashMap<*, *>, handler: a_2) {
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
            webViewModel.trackingEvent(map, handler)
        }
    }

    override fun hideKeyboard() {
        iHostBrowse.getActivity()?.let { KeyboardUtils.hideKeyboard(it) }
    }

    /**
     * Forwards the result fragment's JSON to the last stored handler, or drops it if requestResult
     * has not been called yet.
     */
    private fun resultCallbackOf(result: JSONObject) {
        resultCallback?.a(result)
    }

    private fun kycResultCallbackOf(result: JSONObject) {
        kycResultCallback?.a(result)
    }

    /**
     * 需要额外处理 extra 中的 KYC_RESULT_CALLBACK 回调
     */
    private fun callbackKycResultIfNeeded(jsonParam: String?) {
        Timber.d("callbackKYCResultIfNeeded: $jsonParam")
        val flutterEvent = parseFlutterParams(jsonParam)
        // Only a Map under "extra" is looked at. A missing or non-map value, or unparseable input,
        // leaves extra null, and nothing is sent.
        val extra = flutterEvent?.get("extra") as? Map<*, *>
        // The KYC_RESULT_CALLBACK value is stringified and used as the name, with the whole
        // original JSON as the single argument. For example, extra {"KYC_RESULT_CALLBACK":"onKyc"}
        // leads to t("onKyc", [the full jsonParam object]).
        extra?.get("KYC_RESULT_CALLBACK")?.let { callback ->
            val resultJson = jsonParam?.let { arrayOf(JSONObject(it)) }
            webView.t(callback.toString(), resultJson)
        }
    }

    /**
     * A new launcher is made for each request. With no activity it returns null, and
     * showShareSheet then does nothing.
     */
    private fun createShareLauncher(): ShareBottomSheetLauncher? {
        return iHostBrowse.getActivity()?.let { activity ->
            ShareBottomSheetLauncher(activity) { params, channelCode, targetType ->
                handleShareTarget(params, channelCode, targetType)
            }
        }
    }

    private fun handleAlertButton(button: JSAlertButton) {
        // A Close button closes the container first. Its callback, if any, still runs afterwards.
        if (button.buttonType == JSAlertButtonType.Close) {
            closeContainer()
        }
        val callback = button.callback
        if (!callback.isNullOrEmpty()) {
            val callbackParams = button.callbackParams
            // callbackParams is turned back into text and parsed with org.json, so it must print
            // as a JSON object; otherwise JSONObject throws. Without params the callback receives
            // null instead of an argument array.
            val jsonData = if (callbackParams == null) null else arrayOf(JSONObject(callbackParams.toString()))
            webView.t(callback, jsonData)
        }
    }

    private fun handleShareTarget(
        param: com.google.gson.i_2?,
        channelCode: String,
        targetType: ShareTargetType
    ) {
        // The share choice is passed straight to the view model with the channel code and target
        // type as given.
        webViewModel.onShareTargetSelected(param, channelCode, targetType)
    }

    override fun setContractResult(bl: Boolean) {
        // Echoes the CONTRACT_TYPE the page was opened with, so the caller can tell which contract
        // the read flag belongs to. The activity is then given result code 120 and finished.
        val type = args.getString("CONTRACT_TYPE")
        iHostBrowse.getActivity()?.apply {
            val intent = Intent().apply {
                putExtra("CONTRACT_TYPE", type)
                putExtra("CONTRACT_READ_RESULT", bl)
            }
            setResult(120, intent)
            finish()
        }
    }

    private fun showResultPage() {
        // Without a fragment manager the result page is not launched, and the handler stored by
        // requestResult stays unused.
        val fm = iHostBrowse.getHostFragmentManager() ?: return
        ResultFragmentLauncher.launch(fm)
    }

    private fun dismissLoading() {
        iWebConfigModule.hideLoading()
    }

    override fun hideLoading() {
        // Moves to the UI thread before touching the loading view. showLoading, by contrast, calls
        // the config module on the caller's thread.
        iHostBrowse.getActivity()?.runOnUiThread {
            dismissLoading()
        }
    }

    override fun requestPermissions(params: MultiPermissionParams?, onResult: (Map<String, Any>?) -> Unit) {
        // The whole permission flow runs on the UI thread because it shows popups and observes
        // results through the activity.
        iHostBrowse.getActivity()?.let { activity ->
            activity.runOnUiThread {
                requestPermissionGroup(params, onResult, activity)
            }
        }
    }

    private fun requestPermissionGroup(
        params: MultiPermissionParams?,
        onResult: (Map<String, Any>?) -> Unit,
        activity: FragmentActivity
    ) {
        val supportedPermissions = allPermissions()
        // Each requested name is matched against the supported permissions by permLabel, and
        // unknown names are skipped silently. Blank glide or setting content is passed as null
        // instead of a one-element list.
        val permissions = params?.permissions?.let { items ->
            val list = ArrayList<BasePermission>()
            for (item in items) {
                val permission = supportedPermissions.find { item.permissionName == it.permLabel }
                val glideContent = item.glideParams?.content
                val glideContents = if (!glideContent.isNullOrEmpty()) listOf(glideContent) else null
                val settingContent = item.settingParams?.content
                val settingContents = if (!settingContent.isNullOrEmpty()) listOf(settingContent) else null
                if (permission != null) {
                    // The page's dialog texts are copied over the permission's existing glide
                    // config. The shared permission object from allPermissions() is modified in
                    // place before it is queued.
                    permission.glide = copyGlideConfig(
                        permission.glide,
                        0,
                        null,
                        item.glideParams?.title,
                        glideContents,
                        item.glideParams?.positiveText,
                        item.glideParams?.negativeText
                    )
                    permission.setting = copySettingsConfig(
                        permission.setting,
                        item.settingParams?.title,
                        settingContents,
                        item.settingParams?.positiveText,
                        item.settingParams?.negativeText
                    )
                    list.add(permission)
                }
            }
            list
        }
        // Only runs when at least one name matched. A request with no params, or only unknown
        // names, falls through to onResult(null).
        if (params != null && !permissions.isNullOrEmpty()) {
            val requester = PermissionRequester()
            // The observer is registered before the request is issued, but the request id is known
            // only after request() returns, so the id is kept in this holder. Results whose
            // referenceId differs from it belong to other requests and are ignored.
            val referenceId = AtomicReference<Any?>()
            AtomePermission.observe(activity, requester) { result ->
                if (result.referenceId == referenceId.get()) {
                    val resultMap = LinkedHashMap<String, Any>()
                    val step = result.step
                    // A step that ended Blocked, other than the all-permissions-authed check, adds
                    // multiPermissionGuideAction = "notDetermined" to the reply.
                    if (step?.status == StepStatus.Block && result.step !is CheckAllPermissionAuthed) {
                        resultMap["multiPermissionGuideAction"] = "notDetermined"
                    }
                    // Every permission in the result becomes its own entry. For example, camera
                    // granted gives {"type":"permission","permissionName":<key>,"status":<value>}
                    // inside the "permission" list.
                    val permissionList = getPermissionStatusMap(result.perm, activity).map { entry ->
                        mapOf(
                            "type" to "permission",
                            "permissionName" to entry.key,
                            "status" to entry.value
                        )
                    }
                    resultMap["permission"] = permissionList
                    onResult(resultMap)
                }
            }
            // The popup style comes from the page's style string, and the matched permissions are
            // wrapped as one group.
            val popupStyle = PermissionPopupStyle.resolve(params.style)
            val group = GroupPermission(null, null, permissions)
            val popupPermission = PermissionPopupWrapper.wrap(group, popupStyle)
            // A missing isOptional counts as optional, so false goes into the second Option slot.
            // A missing isExclusive passes true.
            referenceId.set(
                requester.request(
                    Option(
                        popupPermission,
                        !(params.isOptional ?: true),
                        null,
                        params.isExclusive ?: true,
                        false
                    )
                )
            )
            return
        }
        onResult(null)
    }

    override fun closeWithResult(result: Bundle?) {
        // Ignored entirely while the host is not active, so neither a result is set nor the
        // activity finished.
        if (!iHostBrowse.isActive()) return
        // Three outcomes. When a Serializable PaymentMethodAsset extra exists, the result is
        // RESULT_OK carrying it plus "complete" (an empty bundle when result is null), sent
        // through setRouteResult. Otherwise a non-null result gives RESULT_OK with "complete".
        // Otherwise the result is RESULT_CANCELED. The activity is finished in every case.
        val paymentMethodAsset = ServiceLocator.appService().getExtra("PaymentMethodAsset")
        if (paymentMethodAsset is Serializable) {
            val resultIntent = Intent()
            resultIntent.putExtra("PaymentMethodAsset", paymentMethodAsset)
            resultIntent.putExtra("complete", result ?: bundleOf())
            iHostBrowse.getActivity()?.let { setRouteResult(it, Activity.RESULT_OK, resultIntent) }
        } else if (result != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("complete", result)
            iHostBrowse.getActivity()?.setResult(Activity.RESULT_OK, resultIntent)
        } else {
            iHostBrowse.getActivity()?.setResult(Activity.RESULT_CANCELED)
        }
        iHostBrowse.getActivity()?.finish()
    }

    override fun trackEvent(
        eventName: String, params: Map<String, Any?>
    ) {
        // AppsFlyer needs an activity context, so the event is dropped when none is present.
        iHostBrowse.getActivity()?.let { appsFlyer.logEvent(it, eventName, params) }
    }

    override fun showLoading(show: Boolean) {
        setLoadingVisible(show)
    }

    private fun setLoadingVisible(bl: Boolean) {
        iWebConfigModule.setLoadingVisible(bl)
    }

    private fun loadComplete() {
        // The store is marked loadComplete before the route handler is told, so anything it
        // triggers already sees the flag.
        iWebConfigModule.getConfigStore()?.put("loadComplete", true)
        webMessageRouteHandler.onLoadComplete()
    }

    // No-op in this container.
    override fun isHideFadeAnimator(bl: Boolean) {}

    override fun showAlert(jsAlertData: JSAlertData) {
        // The dialog defaults to non-cancelable, with no close button. A null title or content is
        // shown as an empty string.
        iHostBrowse.getActivity()?.let { activity ->
            CommonDialog.Builder(activity).setTitle(jsAlertData.title ?: "").setContent(jsAlertData.content ?: "")
                .setPageName("CustomerSupport").setCancelable(false).setCanceledOnTouchOutside(false)
                .setShowClose(false).apply {
                    // Set by either button click, so that the dismiss that follows a click does
                    // not run a ClickBlankArea button's action a second time.
                    var isEventHandling = false

                    // Buttons are applied in list order. A Highlight button with text fills the
                    // positive slot, and a Normal button with text fills the negative slot. A
                    // button's actionType then adjusts cancel behaviour, so a later button's
                    // settings are applied after an earlier one's.
                    jsAlertData.buttons?.takeIf { it.isNotEmpty() }?.forEach { button ->
                        if (button.displayType == JSAlertDisplayType.Highlight && button.text
                                .isNullOrEmpty() == false
                        ) {
                            setPositiveText(button.text).setOnPositiveClick {
                                isEventHandling = true
                                handleAlertButton(button)
                            }
                        }
                        if (button.displayType == JSAlertDisplayType.Normal && button.text.isNullOrEmpty() == false) {
                            setNegativeText(button.text).setOnNegativeClick {
                                isEventHandling = true
                                handleAlertButton(button)
                            }
                        }
                        // A ClickBlankArea button makes the dialog dismissible by back or outside
                        // touch, and runs that button's action on dismiss unless a button was
                        // already clicked.
                        if (button.actionType == JSAlertActionType.ClickBlankArea) {
                            setCancelable(true)
                            setCanceledOnTouchOutside(true)
                            setOnDismiss {
                                if (!isEventHandling) handleAlertButton(button)
                            }
                        } else if (button.actionType != null) {
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                            setOnDismiss {}
                        }

                    }
                }.show(activity)
        }
    }

    override fun startSdk(onReplaceSDKLoading: ((String) -> Unit)?, parser: () -> Unit) {
        // The SDK start needs a live activity, and the call is skipped otherwise.
        iHostBrowse.getActivity()?.let { activity ->
            ServiceLocator.sdkService().start(activity, onReplaceSDKLoading, parser)
        }
    }

    override fun proxyRequest(map: HashMap<*, *>, handler: a_2) {
        // Same pattern as trackingEvent: the view model does the request inside the host
        // lifecycle's scope.
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
            webViewModel.proxyRequest(map, handler)
        }
    }

    override fun requestPermission(
        permissionName: String,
        exclude: Boolean,
        permissionDescParams: PermissionDialogParams?,
        permissionNameParams: PermissionDialogParams?,
        jsCallbacks: Any?,
        alwaysComparePlatform: Boolean,
        permissionDenied: String?,
        permissionStatus: (PermissionStatus?) -> Unit
    ) {
        iHostBrowse.getActivity()?.apply {
            // Hops to the UI thread, where requestPermissionFlow shows the popup and registers the
            // observer.
            runOnUiThread {
                requestPermissionFlow(
                    permissionStatus,
                    permissionDescParams,
                    permissionNameParams,
                    this,
                    permissionName,
                    permissionDenied,
                    alwaysComparePlatform,
                    exclude
                )
            }
        }
    }

    private fun requestPermissionFlow(
        permissionStatus: (PermissionStatus?) -> Unit,
        permissionDescParams: PermissionDialogParams?,
        permissionNameParams: PermissionDialogParams?,
        activity: FragmentActivity,
        permissionName: String,
        permissionDenied: String?,
        alwaysComparePlatform: Boolean,
        exclude: Boolean
    ) {
        // An unknown permission name is answered with NotSupported at once, without any popup.
        val permission = allPermissions().find { it.permLabel == permissionName }
        if (permission == null) {
            permissionStatus(PermissionStatus.NotSupported)
            return
        }
        // Unlike the group request, missing content here becomes a one-element list holding "".
        // The setting texts also default to "", while the glide title may stay null.
        permission.glide = copyGlideConfig(
            permission.glide,
            0,
            null,
            permissionDescParams?.title,
            listOf(permissionDescParams?.content ?: ""),
            permissionDescParams?.positiveText,
            permissionDescParams?.negativeText
        )
        permission.setting = copySettingsConfig(
            permission.setting,
            permissionNameParams?.title ?: "",
            listOf(permissionNameParams?.content ?: ""),
            permissionNameParams?.positiveText ?: "",
            permissionNameParams?.negativeText ?: ""
        )
        val requester = PermissionRequester()
        val referenceId = AtomicReference<Any?>()
        // Same reference-id filter as the group request. Only the result of this request reports a
        // status, computed fresh for that permission.
        AtomePermission.observe(activity, requester) { result ->
            if (result.referenceId == referenceId.get()) {
                permissionStatus(getPermissionStatus(result.perm, activity))
            }
        }
        // The permissionDenied string selects the popup style. alwaysComparePlatform and exclude
        // go straight into the Option.
        val popupStyle = PermissionPopupStyle.resolve(permissionDenied)
        val popupPermission = PermissionPopupWrapper.wrap(permission, popupStyle)
        referenceId.set(requester.request(Option(popupPermission, alwaysComparePlatform, null, exclude, false)))
    }

    override fun getTransferredFile(uuid: String): File? {
        // Looks up a file that an earlier transferFileToDisk assembled under this uuid. First use
        // also creates the assembler.
        return chunkFileAssembler.getFile(uuid)
    }

    override fun checkPermission(permission: String): PermissionStatus {
        // NotSupported is returned both when there is no activity and when the name matches no
        // supported permission.
        val activity = iHostBrowse.getActivity() ?: return PermissionStatus.NotSupported
        return allPermissions().find { perm -> perm.permLabel == permission }
            ?.let { perm -> getPermissionStatus(perm, activity) }
            ?: PermissionStatus.NotSupported
    }

    override fun saveImage(base64Str: String, fileName: String, extension: String, callback: (JSONObject) -> Unit) {
        // Every outcome is reported as {"success": …, "errorCode": …}, using SAVING_FAILED,
        // PERMISSION_UNAUTHORIZED or BASE64_INVALID.
        val activity = iHostBrowse.getActivity()
        if (activity == null) {
            callback(JSONObject().apply {
                put("success", false)
                put("errorCode", "SAVING_FAILED")
            })
            return
        }
        try {
            // Storage permission is checked only below Android Q (API 29). It is rejected only
            // when both write and read are denied, and on Q and above there is no check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                callback(JSONObject().apply {
                    put("success", false)
                    put("errorCode", "PERMISSION_UNAUTHORIZED")
                })
                return
            }
            // Drop a data-URI prefix such as "data:image/png;base64,"
            val base64 = base64Str.substringAfter(",")
            // Kotlin's substringAfter returns the whole string when there is no comma, so bare
            // base64 passes through unchanged. Malformed base64 makes decode throw
            // IllegalArgumentException.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val saveResult = ImageSaveUtils().saveBitmap(activity, bitmap, 100, fileName, extension)
            // The save helper reports through a map, and only an "isSuccess" value equal to true
            // counts as success.
            if (saveResult["isSuccess"] == true) {
                callback(JSONObject().apply {
                    put("success", true)
                })
            } else {
                callback(JSONObject().apply {
                    put("success", false)
                    put("errorCode", "SAVING_FAILED")
                })
            }
        } catch (e: IllegalArgumentException) {
            callback(JSONObject().apply {
                put("success", false)
                put("errorCode", "BASE64_INVALID")
            })
        } catch (e: Throwable) {
            e.printStackTrace()
            callback(JSONObject().apply {
                put("success", false)
                put("errorCode", "SAVING_FAILED")
            })
        }
    }

    override fun transferFileToDisk(
        request: TransferFileToDiskParams, callback: (JSONObject) -> Unit
    ) {
        if (iHostBrowse.getActivity() == null) {
            return
        }
        // Assembly runs on the IO dispatcher inside the host lifecycle's scope, so the callback is
        // invoked from an IO thread.
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            // Completed and Existing are both reported as SUCCESS, so re-sending an already
            // assembled uuid still succeeds. Every reply has the shape {"nativeCode": …, "uuid":
            // request.uuid}.
            when (chunkFileAssembler.assemble(request.toChunkFileRequest())) {
                is ChunkResult.Completed, is ChunkResult.Existing -> {
                    callback(
                        JSONObject(
                            mapOf(
                                "nativeCode" to "SUCCESS",
                                "uuid" to request.uuid
                            ).let { JsonUtils.toJson(it) }
                        )
                    )
                }

                is ChunkResult.Canceled -> {
                    callback(
                        JSONObject(
                            mapOf(
                                "nativeCode" to "CANCELED",
                                "uuid" to request.uuid
                            ).let { JsonUtils.toJson(it) }
                        )
                    )
                }

                is ChunkResult.Failed -> {
                    val json = JSONObject(
                        mapOf(
                            "nativeCode" to "FAILED",
                            "uuid" to request.uuid
                        ).let { JsonUtils.toJson(it) }
                    )
                    callback(json)
                }
            }
        }
    }

    override fun transferFile(request: TransferFileParams, callback: (JSONObject) -> Unit) {
        iHostBrowse.getActivity()?.let {
            // Needs an activity only as a presence check. The upload itself runs on the IO
            // dispatcher, and the callback is invoked there.
            iHostBrowse.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                val result = uploadFileDelegate.upload(request)
                // Both branches echo uuid and mimeType. On failure, resultJSON is an ApiResponse
                // built with "UNKNOWN_ERROR" twice and null data, instead of any server reply.
                val payloadMap = when (result) {
                    is UploadResult.Success -> mapOf(
                        "nativeCode" to result.nativeCode,
                        "uuid" to request.uuid,
                        "mimeType" to request.mimeType,
                        "resultJSON" to result.resultJson,
                    )

                    is UploadResult.Failure -> mapOf(
                        "nativeCode" to result.nativeCode,
                        "uuid" to request.uuid,
                        "mimeType" to request.mimeType,
                        "resultJSON" to ApiResponse<Any>("UNKNOWN_ERROR", "UNKNOWN_ERROR", null)
                    )
                }
                // The map goes through JsonUtils so nested objects such as resultJSON are
                // serialised before org.json parses the text.
                callback(JSONObject(JsonUtils.toJson(payloadMap)))
            }
        }
    }

    override fun onBridgeValidateParam(bridgeName: String, errorCode: String, message: String) {
        // Builds {"method": bridgeName, "code": errorCode, "error": {"message": message}} and
        // passes it as the single argument under the name "onBridgeValidateParam".
        JSONObject().apply {
            put("method", bridgeName)
            put("code", errorCode)
            JSONObject().apply {
                put("message", message)
            }.let { put("error", it) }
        }.let { webView.t("onBridgeValidateParam", arrayOf(it)) }
    }

    override fun onDownloadParamInvalid(handler: a_2) {
        // Failure is reported twice, first under "downloadCallback" with type "download", then to
        // the handler with status failed, a null path and errorMsg "IllegalArgumentException".
        webView.t(
            "downloadCallback",
            arrayOf(
                JSONObject(
                    mapOf(
                        "type" to "download",
                        "errorMsg" to null,
                        "status" to DownloadStatus.failed
                    )
                )
            )
        )
        handler.a(
            JSONObject(
                mapOf(
                    "status" to DownloadStatus.failed,
                    "path" to null,
                    "errorMsg" to "IllegalArgumentException"
                )
            )
        )
    }

    override fun downloadFile(requestParams: DownloadRequestParams, handler: a_2) {
        // Without an activity there is no cache directory, so the method returns without replying.
        val activity = iHostBrowse.getActivity() ?: return
        try {
            var fileName = requestParams.fileName
            val timestamp = System.currentTimeMillis().toString()
            if (fileName == null) {
                // When no name is given, the last segment of the URL path is used. For example,
                // ".../files/report.pdf" gives "report.pdf", and a null path falls back to the
                // current epoch milliseconds as text.
                fileName = Uri.parse(requestParams.url).path?.substringAfterLast("/", timestamp) ?: timestamp
            }
            // Downloads always land in the cache "shared" subdirectory.
            val sharedDir = File(activity.cacheDir, "shared")
            val filePath = sharedDir.path + File.separator + fileName
            val sharedDirPath = sharedDir.canonicalPath + File.separator
            // Canonical paths resolve "..". With fileName "../a.txt", the path becomes
            // <cache>/a.txt, which does not start with <cache>/shared/, so the name is rejected.
            // The trailing separator keeps a sibling such as <cache>/shared2 from passing the
            // prefix test.
            if (!File(filePath).canonicalPath.startsWith(sharedDirPath)) {
                throw IllegalArgumentException("Invalid file name: $fileName")
            }
            // The download itself runs in the view model on the IO dispatcher, and the view model
            // also replies to the handler.
            iHostBrowse.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                webViewModel.downloadFile(activity, requestParams, filePath, handler)
            }
        } catch (e: Throwable) {
            Timber.e(e)
            webView.t(
                "downloadCallback",
                arrayOf(
                    JSONObject(
                        mapOf(
                            "type" to "download",
                            "errorMsg" to e.message.toString(),
                            "status" to DownloadStatus.failed
                        )
                    )
                )
            )
            handler.a(
                JSONObject(
                    mapOf(
                        "status" to DownloadStatus.failed,
                        "path" to null,
                        "errorMsg" to e.message.toString()
                    )
                )
            )
        }
    }

    override fun showAvailableCampaign(
        params: CampaignParams, handler: a_2
    ) {
        val activity = iHostBrowse.getActivity()
        // Runs only with an activity present and the host active. Otherwise the handler receives
        // no reply.
        if (activity != null && iHostBrowse.isActive()) {
            iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
                val fm = iHostBrowse.getHostFragmentManager()
                // The action listener is registered before the popup is shown, so an action chosen
                // in the popup reaches it through the fragment result
                // "REQUEST_KEY_ACTION_CALLBACK".
                fm?.setFragmentResultListener(
                    "REQUEST_KEY_ACTION_CALLBACK", iHostBrowse.getLifecycleOwner()
                ) { key, bundle ->
                    Timber.d("campaign key=$key, bundle=$bundle")
                    fm.z("REQUEST_KEY_ACTION_CALLBACK")

                    val actionType = bundle.getString("KEY_ACTION_TYPE")
                    // LINK opens the URL through the deep-link handler on the IO dispatcher.
                    // CUSTOMIZED_ACTION forwards the command list via MethodEvent. Any other
                    // action type is ignored.
                    when (actionType) {
                        "LINK" -> {
                            val url = bundle.getString("KEY_ACTION_PARAMS_URL")
                            iHostBrowse.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                                deepLinkHandler.handleUrl(url)
                            }
                        }

                        "CUSTOMIZED_ACTION" -> {
                            val commands =
                                bundle.getStringArrayList("KEY_ACTION_PARAMS_COMMANDS")
                            MethodEvent.send(
                                actionType, null, commands
                            )
                        }
                    }
                }

                // A missing user gives an empty user id. The page id and block pages then decide
                // whether a campaign popup is shown.
                val userId = userRepo.getUserInfo()?.userId ?: ""
                val allowed = CampaignPopupDispatcher.showAvailableCampaign(
                    params.pageId,
                    activity,
                    userId,
                    params.blockPages.toSet()
                )
                // The boolean outcome is sent as the string "true" or "false".
                handler.a(
                    JSONObject(
                        mapOf(
                            "isSuccess" to allowed.toString(),
                            "isBlock" to allowed.toString()
                        )
                    )
                )
            }
        }
    }

    override fun requestResult(handler: a_2) {
        // The handler is stored before the page is launched, so the listener registered in init
        // can reach it when the result arrives.
        resultCallback = handler
        iHostBrowse.getActivity()?.runOnUiThread {
            showResultPage()
        }
    }

    override fun requestKycResult(handler: a_2) {
        iHostBrowse.getActivity()?.runOnUiThread {
            // Without a fragment manager neither the handler is stored nor the page launched.
            val fm = iHostBrowse.getHostFragmentManager() ?: return@runOnUiThread
            kycResultCallback = handler
            ResultFragmentLauncher.launchKyc(fm)
        }
    }

    override fun startKYCProcess(kycFlowJsonString: String?, from: String?, resultCb: String?, handler: a_2) {
        // The chain is built before any activity check. It parses the flow JSON, prefetches enum
        // types, maps the module matrix to pages with the default page config (null business
        // line), fetches enum types for the entry-page modules and composes the flow data. It ends
        // by launching the KYC page with the page's callback name under KYC_RESULT_CALLBACK.
        val kycTaskChain = TaskChainBuilder.create()
            .then(ParseCreditApplicationFlowTask())
            .then(
                PeekTaskWrapper(
                    PrefetchEnumTypesTask(enumTypesHelper)
            ) { it.flatten() })
            .then(
                ModuleMatrixToPageListTask(
                    KycPageListMapper(KycPageConfigFactory.create(null))
            ))
            .then(
                PeekTaskWrapper(
                    FetchEnumTypesTask(enumTypesHelper)
            ) { it.entryPageModules })
            .then(ComposeFlowDataTask())
            .build(LaunchKycPageTask(bundleOf("KYC_RESULT_CALLBACK" to resultCb)))
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
            val kycActivity = iHostBrowse.getActivity()
            // No activity means no flow, and the handler receives null.
            if (kycActivity == null) {
                handler.a(null)
                return@launch
            }
            val flowManager = KYCFlowManager(
                activity = kycActivity
            )
            // A null flow string is sent as "".
            val requestKey = flowManager.startKycFlow(
                kycRequest = KycRequest.CommonKycRequest(kycFlowJsonString ?: ""),
                taskChain = kycTaskChain,
                kycFinishedTask = KycFinishedTask()
            ) { jsonParam ->
                if (jsonParam["code"] != "PRE_HANDLE_SUCCESS") {
                    callbackKycResultIfNeeded(JsonUtils.toJson(jsonParam))
                }
            }
            referenceIds[requestKey] = MessageType.MESSAGE_TYPE_KYC
            iWebConfigModule.getConfigStore()
                ?.put("referenceIds", referenceIds)
            // The handler receives {"referenceId": requestKey} as soon as the flow starts, before
            // any result.
            handler.a(JSONObject(mapOf("referenceId" to requestKey)))
        }
    }

    override fun getHostUrl(): String? {
        return iHostBrowse.getHostUrl()
    }

    override fun getPageData(): Any? {
        // Returns null unless the host activity implements PageDataProvider.
        return (iHostBrowse.getActivity() as? PageDataProvider)?.getPageData()
    }

    override fun handleBackAndNavigate(
        listener: String?, tab: String?
    ) {
        iHostBrowse.getActivity()?.let {
            // Runs in the host lifecycle's scope with the activity captured at call time.
            iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
                deepLinkHandler.handleBackAndNavigate(it, listener, tab)
            }
        }
    }

    override fun showShareSheet(config: ShareConfig, launcherTypeCb: ShareLaunchCallback?) {
        // Does nothing without an activity, because createShareLauncher then returns null.
        createShareLauncher()?.show(config, launcherTypeCb)
    }

    override fun startVerification(source: String, scenario: String, forceVerify: Boolean, callback: VerificationCallback) {
        iHostBrowse.getActivity()?.let {
            // Verification needs an activity and is skipped otherwise.
            ServiceLocator.appService().startVerification(it, source, scenario, forceVerify, callback)
        }
    }

    override fun startIvsChallenge(scene: String?, url: String?, bundle: Bundle, handler: a_2) {
        // Unlike the other flows, this needs no activity. A WebTask is attached only for a
        // non-empty url. PRE_HANDLE_SUCCESS results are filtered out, and every other result goes
        // to the route handler as JSON text.
        val referenceId = IVSManager.startChallenge(
            scene,
            bundle,
            object : IVSManager.ChallengeListener {
                override fun onResult(data: Map<String, Any?>) {
                    if (data["code"] != "PRE_HANDLE_SUCCESS") {
                        webMessageRouteHandler.route(JsonUtils.toJson(data))
                    }
                }
            },
            if (!url.isNullOrEmpty()) WebTask(url, deepLinkHandler) else null
        )
        // The id is recorded as IVS and republished, then returned to the handler at once as
        // {"referenceId": id}.
        referenceIds[referenceId] = MessageType.MESSAGE_TYPE_IVS
        iWebConfigModule.getConfigStore()?.put("referenceIds", referenceIds)
        handler.a(JSONObject(mapOf("referenceId" to referenceId)))
    }

    override fun handleAuditingStatus(data: Map<String, Any?>) {
        // Fields of the wrong type become null through the safe casts.
        val message = data["message"] as? String
        val status = data["status"] as? String
        val contextData = data["contextData"] as? String
        // Unparseable contextData gives null params instead of an exception.
        val kycParams = runCatching {
            GsonUtils.fromJson<BnplKycFlowParams>(
                contextData,
                object : TypeToken<BnplKycFlowParams>() {}.type
            )
        }.getOrNull()
        iHostBrowse.getActivity()?.let { activity ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                KYCFlowManager(activity).handleAuditingStatus(status, kycParams, message)
            }
        }
    }

    override fun openKycFlow(
        params: OpenKycFlowParams, handler: a_2
    ) {
        Timber.d("JSBridge openKycFlow Value: $params")
        val isCloseContainerPage = params.isCloseContainerPage
        val redirectUrl = params.redirectUrl
        val businessLine = params.businessLine
        val entryPoint = params.entryPoint
        val applyId = params.applyId
        val referenceId = params.referenceId
        // The activity is read inside the coroutine, on the main dispatcher, and a missing
        // activity ends it without any reply.
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
            val activity = iHostBrowse.getActivity() ?: return@launch
            // Only "BNPL", "CARD" and "CASH" are handled. Any other business line only logs a
            // warning.
            when (businessLine) {
                "BNPL" -> {
                    val contextData = params.contextData
                    val result = coroutineScope {
                        KYCFlowManager(activity).startBnplKycFlow(contextData, entryPoint, redirectUrl)
                    }
                    when (result) {
                        is KycFlowResult.Error -> {
                            // Only NETWORK_ERROR reaches the handler. Other error codes get no
                            // reply here.
                            if (result.code == "NETWORK_ERROR") {
                                handler.a(
                                    JSONObject(
                                        mapOf(
                                            "code" to result.code,
                                            "message" to result.message
                                        )
                                    )
                                )
                            }
                        }

                        KycFlowResult.Success, KycFlowResult.Pending, KycFlowResult.Processing -> {
                            // On Success, Pending or Processing, the activity waits for its next
                            // ON_STOP, typically once another screen covers it. The observer then
                            // removes itself so it fires once, and the activity finishes only when
                            // isCloseContainerPage is true; null counts as false.
                            activity.lifecycle.addObserver(object : LifecycleEventObserver {
                                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                                    if (event == Lifecycle.Event.ON_STOP) {
                                        activity.lifecycle.removeObserver(this)
                                        if (isCloseContainerPage == true) {
                                            activity.finish()
                                        }
                                    }
                                }
                            })
                        }

                        else -> Unit
                    }
                }

                "CARD", "CASH" -> {
                    // CARD uses applyId and CASH uses entryPoint, with null becoming "".
                    val request: KycRequest = if (businessLine == "CARD") {
                        KycRequest.CardKycRequest(applyId ?: "", redirectUrl, referenceId)
                    } else {
                        KycRequest.CashKycRequest(entryPoint ?: "", redirectUrl, referenceId)
                    }
                    // Differs from startKYCProcess: it starts with the card/cash request API
                    // instead of parsing page JSON, uses the page config for the request's
                    // business line, and launches with an empty bundle.
                    val kycFlowTaskChain = TaskChainBuilder.create()
                        .then(CardCashRequestApiTask(userRepo))
                        .then(
                            PeekTaskWrapper(
                                PrefetchEnumTypesTask(enumTypesHelper)
                        ) { it.flatten() })
                        .then(
                            ModuleMatrixToPageListTask(
                                KycPageListMapper(KycPageConfigFactory.create(request.businessLine))
                        ))
                        .then(PeekTaskWrapper(
                            FetchEnumTypesTask(enumTypesHelper)
                        ) { it.entryPageModules })
                        .then(ComposeFlowDataTask())
                        .build(LaunchKycPageTask(bundleOf()))

                    KYCFlowManager(
                        activity
                    ).startKycFlow(request, kycFlowTaskChain)
                    // Here the container finishes right after startKycFlow returns, instead of
                    // waiting for ON_STOP as the BNPL branch does.
                    if (isCloseContainerPage == true) {
                        activity.finish()
                    }
                }

                else -> Timber.w("JSBridge openKycFlow Warning: businessLine is not support")
            }
        }
    }

    override fun notifyLoadComplete() = loadComplete()

    override fun setStatusBarStyle(bl: Boolean, isSupportRedirection: Boolean) {
        (iHostBrowse.getActivity()?.takeIf { ctx ->
            ctx.isFinishing.not() && ctx.isDestroyed.not()
        } ?: return).apply {
            window.apply {
                WindowCompat.getInsetsController(this, decorView).apply {
                    // bl = true turns off light-status-bar appearance, giving light icons, and bl
                    // = false gives dark icons.
                    isAppearanceLightStatusBars = !bl
                    iHostBrowse.setSupportRedirection(isSupportRedirection)
                }
            }
        }
    }

    override fun popupAutoFill(msgBody: Any?) {
        // The config module is told before the activity check, so it is notified even when no
        // dialog appears.
        iWebConfigModule.onPopupAutoFill()
        iHostBrowse.getLifecycleOwner().lifecycleScope.launch {
            val activity = iHostBrowse.getActivity() ?: return@launch
            // The dialog receives the view model's auto-fill data. The same data is passed under
            // "autoFill" once the dialog reports that it has cached the result.
            webViewModel.getAutoFillData().let { userInfo ->
                AutoFillDialog(activity).show(userInfo = userInfo, afterCacheResult = {
                    webView.t("autoFill", arrayOf(userInfo))
                })
            }
        }
    }

    override fun showOfflineTimePicker(picker: OfflineTimePicker?) {
        iHostBrowse.getActivity()?.let {
            // A null picker gives an empty field name, and the reply then uses the default name
            // "listenPickerResult".
            val listener = OfflineTimePickerDialog(it, picker?.fieldName.orEmpty(), picker) { time ->
                picker?.params?.value = time
                Timber.d("offline-kyc-time-callback: $picker")
                webView.t(
                    picker?.callback ?: "listenPickerResult",
                    arrayOf(
                        JSONObject(JsonUtils.toJson(picker))
                    )
                )
            }
            listener.show()
        }
    }

    override fun goBack() {
        // WebView history is used first. Only when there is none does the container close through
        // closeWithResult(null), which gives RESULT_CANCELED unless a PaymentMethodAsset is set,
        // and does nothing while the host is inactive.
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        closeWithResult(null)
    }

}
