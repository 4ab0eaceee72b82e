/*
 * The JsBridgeCallback of a page shown by a WebViewHost: the page's navigation (close, go back),
 * the loading indicator, its requests and tracking through the page's WebViewModel, its share
 * sheet, campaign pop-ups, and runtime permissions through RequestPermissionsFragment (with its hint toasts). Calls
 * the host does not take keep JsBridgeCallback's defaults.
 */
package com.briretia.paylater.widget.webview2.bridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.flutter.event.MethodEvent
import com.briretia.commonbiz.network.ShareChannelDTO
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.widget.RequestPermissionsFragment
import com.briretia.commonbiz.widget.getPermissionStatus
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.helper.popup.CampaignPopupManager
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview.share.ShareBottomSheetLauncher
import com.briretia.paylater.widget.webview.share.ShareConfig
import com.briretia.paylater.widget.webview2.WebViewHost
import kotlinx.coroutines.launch
import org.json.JSONObject
import sharecustomize.ShareCustomizeParams
import sharemodel.ShareChannel
import sharemodel.ShareContent
import wendu.dsbridge.CompletionHandler
import java.util.UUID

open class HostBridgeCallback(private val host: WebViewHost, private val viewModel: WebViewModel) : JsBridgeCallback {
    private val pageSessionId = UUID.randomUUID().toString()

    /** The close data goes to the screen's caller as its result (RESULT_OK) before it closes. */
    override fun closePage(result: Bundle?) {
        if (result != null) host.getActivity()?.setResult(Activity.RESULT_OK, Intent().putExtras(result))
        host.finish()
    }

    override fun finishPage() = host.finish()

    override fun goBack() {
        host.getActivity()?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun getHostActivity(): Activity? = host.getActivity()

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
     * Shows the first campaign pop-up the page's conditions allow that the user has not seen
     * (CampaignPopupManager, fed by the page's addOneCampaign); the page learns whether one shows.
     * A button's LINK opens its link, a CUSTOMIZED_ACTION goes to the Flutter side's listener.
     */
    override fun showAvailableCampaign(request: CampaignRequest, handler: CompletionHandler<Any?>) {
        val activity = host.getActivity() as? FragmentActivity ?: return
        val fm = activity.supportFragmentManager
        fm.setFragmentResultListener("REQUEST_KEY_ACTION_CALLBACK", host.getLifecycleOwner()) { key, bundle ->
            fm.clearFragmentResultListener(key)
            val actionType = bundle.getString("KEY_ACTION_TYPE")
            when (actionType) {
                "LINK" -> DeepLinkHandler().handleDeepLink(bundle.getString("KEY_ACTION_PARAMS_URL"))
                "CUSTOMIZED_ACTION" -> MethodEvent.onCampaignActionCallback(
                    actionType, bundle.getString("KEY_ACTION_PARAMS_URL"), bundle.getStringArrayList("KEY_ACTION_PARAMS_COMMANDS"),
                )
            }
        }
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
        host.getActivity()?.let { getPermissionStatus(permission, it).asBridgeStatus() }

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
            val hint = if (status == com.briretia.commonbiz.widget.PermissionStatus.authorized) enabledToastHint else disabledToastHint
            if (!hint.isNullOrEmpty()) ToastUtils.showToast(hint)
            callback(status.asBridgeStatus())
        }
    }

    private fun com.briretia.commonbiz.widget.PermissionStatus.asBridgeStatus(): PermissionStatus = when (this) {
        com.briretia.commonbiz.widget.PermissionStatus.authorized -> PermissionStatus.Authorized
        com.briretia.commonbiz.widget.PermissionStatus.notAuthorized -> PermissionStatus.NotAuthorized
        com.briretia.commonbiz.widget.PermissionStatus.notDetermined -> PermissionStatus.NotDetermined
        com.briretia.commonbiz.widget.PermissionStatus.notSupported -> PermissionStatus.NotSupported
    }
}
