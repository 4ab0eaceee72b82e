/*
 * Reacts to auditing status reports from the host activity. On approval it shows a toast,
 * publishes the reference id, and routes to the destination taken from the intent. On failure it
 * shows a popup that leads to the main page. For the returned and pending states it leaves only
 * when the action is "goBack". Routing tries the deep-link handler first, then a payment-confirm
 * fallback, then ARouter for native paths or Flutter for the rest. Intent extras are read lazily,
 * once, on first use.
 */
package com.briretia.paylater.moudle.auditing

import android.net.Uri
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.bean.RouterType
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.resString
import com.briretia.core.utils.showToast
import com.briretia.core.utils.JsonUtils
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.toRouterType
import com.briretia.paylater.utils.handleUnknownDeepLink
import com.blankj.utilcode.util.ActivityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import proto.Page
import engine.FlutterManager
import flutterroute.FlutterRouteOptions
import timber.log.Timber

@Route(path = "/aud/AuditingActivity")
class AuditingActivity : AuditingHostActivity() {

    private val destinationPath by lazy { intent.getStringExtra(KEY_KYC_DESTINATION) }

    @Suppress("DEPRECATION")
    private val userInfoForBuryPoint by lazy { intent.getSerializableExtra(KEY_USER_INFO_FOR_BURY_POINT) as? UserInfoForBuryPoint }

    private val referenceId by lazy { intent.getStringExtra("reference_id") }

    /**
     * False when the user info extra is missing or has another entry point.
     */
    private val isReturnKyc by lazy { userInfoForBuryPoint?.entryPoint == "RETURN_KYC_PAGE" }

    /**
     * Only some branches finish this activity. Null or empty paths, handled deep links, and native
     * or Flutter routes finish it. Unknown deep links and the payment-confirm fallback return
     * while it stays open.
     */
    private fun gotoDestination(destinationPath: String?, userInfoForBuryPoint: UserInfoForBuryPoint?) {
        if (destinationPath.isNullOrEmpty()) {
            finish()
            return
        }

        val uri = Uri.parse(destinationPath)
        val handler = deepLinkHandler
        if (handler.checkDeepLink(uri) == DeepLinkParseResult.CAN_HANDLE) {
            // The link is handled in GlobalScope so the work is not tied to this activity, which
            // finishes immediately after launching it.
            GlobalScope.launch {
                deepLinkHandler.handleDeepLink(uri.toString())
            }
            finish()
            return
        } else if (deepLinkHandler.checkDeepLink(uri) == DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE) {
            handleUnknownDeepLink(ActivityUtils.getTopActivity())
            return
        } else {
            // The confirm page needs a payment id. Without one, for example with null user info,
            // the user is sent to the main page instead.
            if (destinationPath == "/path/payment/confirm_page" && userInfoForBuryPoint?.paymentId.isNullOrEmpty()) {
                val path = "/path/main"
                Timber.d("navigator $path")
                ARouter.getInstance().build(path).navigation()
                return
            }

            // Native paths get the user info in a bundle under KEY_PASSING_ON_EXTRA_DATA. Other
            // paths open in Flutter with the info as JSON plus the reference id.
            if (destinationPath.toRouterType() == RouterType.Native) {
                val path = destinationPath
                Timber.d("navigator $path")
                ARouter.getInstance().build(path).withBundle(
                    KEY_PASSING_ON_EXTRA_DATA,
                    bundleOf(
                        KEY_USER_INFO_FOR_BURY_POINT to userInfoForBuryPoint
                    )
                ).navigation()
            } else {
                val eventReporter = FlutterNavigator()
                eventReporter.open(
                    FlutterRouteOptions.Builder()
                        .setPath(destinationPath)
                        .putExtra("data", userInfoForBuryPoint?.let { JsonUtils.toJson(it) } ?: "")
                        .putExtra("referenceId", referenceId ?: "")
                        .build(),
                    ActivityUtils.getTopActivity()
                )
            }
        }
        finish()
    }

    override fun handleAuditingStatus(action: String?, status: String?, message: String?) {
        // runOnUiThread runs the block at once on the main thread, or posts it there otherwise,
        // since every branch touches UI.
        runOnUiThread {
            when (status) {
                "APPROVED" -> {
                    // The toast and result events come before navigation because gotoDestination
                    // may finish this activity.
                    showResultToast(isReturnKyc)
                    sendMessageRoute()
                    gotoDestination(destinationPath, userInfoForBuryPoint)
                }

                "FAILED" -> {
                    // With cancel disabled, confirm is the only way out, and it always leads to
                    // the main page.
                    CommonPopup.Builder(this)
                        .setContent(message ?: resString(R.string.general_network_error_popup))
                        .setConfirmText(resString(R.string.ok))
                        .setModuleName("PaymentError")
                        .setCancelable(false)
                        .setOnConfirmListener {
                            val path = "/path/main"
                            Timber.d("navigator $path")
                            ARouter.getInstance().build(path).navigation(this)
                        }
                        .show(this)
                }

                "RETURNED",
                "REJECTED",
                "TENTATIVE",
                "CREDIT_RETURNED",
                "MANUAL_CHECKING" -> {
                    // Other actions for these statuses, and any status not listed, do nothing.
                    if (action == "goBack") {
                        navigateBackOrMain()
                    }
                }
            }
        }
    }

    private fun navigateBackOrMain() {
        // These entry points just close this screen. Every other case, including missing user
        // info, opens the main page.
        if (userInfoForBuryPoint?.entryPoint == "KYC_UPGRADE_PAGE" || userInfoForBuryPoint?.entryPoint == "RETURN_KYC_PAGE") {
            finish()
        } else {
            val path = "/path/main"
            Timber.d("navigator $path")
            ARouter.getInstance().build(path).navigation(this)
        }
    }

    private fun sendMessageRoute() {
        // Without a reference id nothing is sent. Otherwise the same {"referenceId": id} map goes
        // to Flutter on the main dispatcher and, as JSON, through MessageRouter.
        referenceId?.let { id ->
            val data = mapOf("referenceId" to id)
            GlobalScope.launch(Dispatchers.Main) {
                FlutterManager.getInstance().getChannel().sendEvent("KYC_RESULT", data)
            }
            MessageRouter.getInstance().send(JsonUtils.toJson(data))
        }
    }

    private fun showResultToast(isReturnKyc: Boolean) {
        // An entry point of "RETURN_KYC_PAGE" selects the return-KYC text; anything else selects
        // the completed-info text.
        val text = if (isReturnKyc) {
            resString(R.string.toast_return_kyc_successfully)
        } else {
            resString(R.string.completet_info)
        }

        showToast(text, ToastType.SUC)
    }

    override fun pageInfo() = PageInfo(Page.PageName.PaymentAuditing)

    companion object {
        private const val KEY_KYC_DESTINATION = "kyc_destination"
        private const val KEY_USER_INFO_FOR_BURY_POINT = "user_info_for_bury_point"
        // Public so that native destinations can read the passed bundle under this key.
        const val KEY_PASSING_ON_EXTRA_DATA = "passingOnExtraData"
    }
}
