/*
 * Turns QR scan results and payment-code requests into view state, one-shot events, loading
 * effects and analytics. handleAction is the single entry point and routes each action to its own
 * path. A scan result is matched against regex rules and the supported business lines, then sent
 * to either the card endpoint or the BNPL endpoint. The payment-code and user-info paths share
 * checkUserInfoActive, which fetches user info and reports true, false or null. Every path that
 * turns the loading effect on also turns it off: in its result handler, in a flow's onCompletion,
 * or in the unsupported branch.
 */
package com.briretia.paylater.moudle.scan.newScan

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.network.FlowParams
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.deeplink.LinkType
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.kyc.KycFlowResult
import com.briretia.paylater.utils.buildDeepLink
import com.blankj.utilcode.util.Utils
import appcontext.AppContainer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import app.card.data.PaymentIntentHelper
import proto.ActionOuterClass
import keyvaluestore.StoreHelper
import timber.log.Timber

/**
 * Screen state changes go through setState, one-shot outcomes through sendEvent, and the loading
 * indicator through sendEffect; the state starts as a default QrViewState.
 */
class QrViewModel(
    private val qrRepo: QrRepo,
    // (the release build also took a BroadCastRepo here, which the view model never reads)
    private val userRepo: UserRepo,
    private val globalConfig: GlobalConfigUtil,
    private val paymentIntentHelper: PaymentIntentHelper,
    private val deepLinkHandler: DeepLinkHandler
) : AbstractMviViewModel<QrViewState, QrAction, QrEvent>(QrViewState()) {

    /**
     * User info is fetched only when the global config's barcodePayment is exactly true; a missing
     * config or false hides the code without any network call.
     */
    private fun refreshPaymentCodeStatus() {
        val barcodePayment = globalConfig.getGlobalConfig()?.barcodePayment
        if (barcodePayment != true) {
            setState { hidePaymentCode() }
            return
        }
        // The result arrives later from a coroutine, and a null result (request error) also ends
        // in Hidden.
        checkUserInfoActive {
            onPaymentCodeStatus(it)
        }
    }

    private fun QrViewState.hidePaymentCode(): QrViewState {
        return copy(paymentCodeStatus = PaymentCodeStatus.Hidden)
    }

    /**
     * A null result hides the code instead of marking it inactive, and only a definite true or
     * false is tracked in analytics.
     */
    private fun onPaymentCodeStatus(isActive: Boolean?) {
        if (isActive == null) {
            setState { hidePaymentCodeState() }
        } else {
            setState { updatePaymentCodeStatus(isActive) }

            AnalyticsTracker.track(
                ActionOuterClass.Action.PaymentCodeStatusRequestResult,
                params = mapOf(
                    "paymentCodeStatus" to if (isActive) {
                        "active"
                    } else {
                        "inactive"
                    }
                )
            )
        }
    }

    private fun QrViewState.hidePaymentCodeState(): QrViewState {
        return copy(paymentCodeStatus = PaymentCodeStatus.Hidden)
    }

    private fun QrViewState.updatePaymentCodeStatus(isActive: Boolean): QrViewState {
        return copy(
            paymentCodeStatus = if (isActive) {
                PaymentCodeStatus.Active
            } else {
                PaymentCodeStatus.InActive
            }
        )
    }

    /**
     * The callback runs inside viewModelScope once for a success and once for an error. Only
     * onError passes null; a null userInfo or a missing paymentConfig or creditInfoNewFlow yields
     * false through the == true checks.
     */
    private fun checkUserInfoActive(isActive: (Boolean?) -> Unit) {
        viewModelScope.launch {
            userRepo.fetchUserInfo()
                .onSuccess { userInfo ->
                    val paymentMethodActive =
                        userInfo?.paymentConfig?.let {
                            // A user who has no payment method at all counts as active, and so
                            // does one with a usable method.
                            it.hasNoPaymentMethod() || it.hasUsablePaymentMethod(true)
                        }

                    val creditInfoActive =
                        userInfo?.creditInfoNewFlow?.let {
                            // Example: level "NO_INFO" gives false here, so the overall result is
                            // false even when a usable payment method exists.
                            it.currentUserInfoLevel != "NO_INFO"
                        }

                    isActive(paymentMethodActive == true && creditInfoActive == true)
                }
                .onError { _, _, _ ->
                    isActive(null)
                }
                .collect()
        }
    }

    /**
     * The loading effect turned on here is cleared in onUserInfoActiveResult for every outcome,
     * including a failed request.
     */
    private fun verifyUserInfoActive() {
        sendCommonEvent(CommonEvent.ShowLoading(true))

        checkUserInfoActive { isActive ->
            onUserInfoActiveResult(isActive)
        }
    }

    private fun onUserInfoActiveResult(isActive: Boolean?) {
        sendCommonEvent(CommonEvent.ShowLoading(false))

        // A failed request (null) only clears loading; an inactive user is sent into KYC instead
        // of being shown the code.
        when (isActive) {
            null -> Unit
            true -> {
                sendEvent(QrEvent.ShowPaymentCode)
            }

            else -> {
                startKycProcess()
            }
        }
    }

    /**
     * The second argument is "CARD" only when source is "CARD_HOME", and null for every other
     * source.
     */
    private fun postBNPLQrResult(source: String, result: String) {
        viewModelScope.launch(Dispatchers.IO) {
            qrRepo.checkQrPayment(result, if (source == "CARD_HOME") "CARD" else null)
                .asResource()
                .onSuccess {
                    // The redirect URL may be null; the Redirect event is still sent, and the
                    // analytics then carry no bnplCodeType.
                    val redirectUrl = it?.redirectUrl
                    sendEvent(QrEvent.Redirect(redirectUrl))
                    postQrResultEvent(QrScanBiz.BNPL, redirectUrl, "SUCCESS")
                }
                .onErrorWithExtra { throwable, errorCode, errorMsg, extra ->
                    sendEvent(
                        QrEvent.Failure(
                            biz = QrScanBiz.BNPL,
                            errorCode = errorCode,
                            errorMsg = errorMsg,
                            throwable = throwable,
                            extra = extra
                        )
                    )

                    postQrResultEvent(QrScanBiz.BNPL, code = errorCode)
                }
                .onCompletion {
                    // onCompletion runs after success or failure, and it clears the loading effect
                    // that postQrResult turned on.
                    sendCommonEvent(CommonEvent.ShowLoading(false))
                }
                .collect()
        }
    }

    private fun postCardQrResult(result: String, isFromAlbum: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The same label is sent to the repo, stored with the card data and passed in
            // CardSuccess.
            val scanFrom = if (isFromAlbum) "GALLERY" else "CAMERA"
            qrRepo.postQrResult(result, scanFrom)
                .asResource()
                .onSuccess {
                    // keep the scanned card QR data in the store that is cleared on logout
                    val cardQrData = mapOf(
                        "qrCode" to result,
                        "data" to it,
                        "scanFrom" to scanFrom
                    )
                    // Each successful card scan overwrites the previous value stored under this
                    // key.
                    StoreHelper.getInstance()
                        .getStore("name_js_bridge_store_logout_clear")
                        .putString("logoutClearCardQRCode", JsonUtils.toJson(cardQrData))
                    sendEvent(QrEvent.CardSuccess(scanFrom))
                    postQrResultEvent(QrScanBiz.Card, code = "SUCCESS")
                }
                .onErrorWithExtra { throwable, errorCode, errorMsg, extra ->
                    sendEvent(
                        QrEvent.Failure(
                            biz = QrScanBiz.Card,
                            errorCode = errorCode,
                            errorMsg = errorMsg,
                            throwable = throwable,
                            extra = extra
                        )
                    )

                    postQrResultEvent(QrScanBiz.Card, code = errorCode)
                }
                .onCompletion {
                    sendCommonEvent(CommonEvent.ShowLoading(false))
                }
                .collect()
        }
    }

    /**
     * Rules come from the global config, or from the default rules for useCard when the config has
     * none. Rules whose regex is null or empty are dropped, so the !! below cannot throw. The
     * first matching rule wins, so rule order matters.
     */
    private fun postQrResult(source: String, result: String, useCard: Boolean, isFromAlbum: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            sendCommonEvent(CommonEvent.ShowLoading(true))

            val qrRules =
                (globalConfig.getGlobalConfig()?.qrSupportRules
                    ?: AppContainer.getInstance().getQrScanConfig().getDefaultQrRules(useCard))
                    .filter { !it.regex.isNullOrEmpty() }

            val rule =
                qrRules.firstOrNull {
                    // matches requires the whole scanned string to fit the pattern; a match on
                    // only part of the string is rejected.
                    Regex(it.regex!!).matches(result)
                }

            Timber.d("the QR result is ${rule?.bizType} 's code.")

            // A matched rule counts only if its bizType also appears among the card config items
            // for this useCard setting.
            val supportsCards =
                AppContainer.getInstance()
                    .getQrScanConfig()
                    .getQrScanCardConfig(Utils.getApp(), useCard)
                    .items
                    .map {
                        it.biz
                    }

            // The comparison ignores case; for example, a rule bizType "card" is supported when
            // the config lists "Card".
            val isSupported = rule != null && supportsCards.any { it.bizType.equals(rule.bizType, true) }

            AnalyticsTracker.track(
                ActionOuterClass.Action.ScanCodeResult,
                params = mapOf(
                    "businessLine" to if (isSupported) {
                        rule?.bizType
                    } else {
                        QrScanBiz.UnSupported.bizType
                    }
                )
            )

            // No request follows here, so this branch clears the loading itself; the supported
            // branches clear it in their own onCompletion.
            if (rule == null || !isSupported) {
                sendEvent(QrEvent.Failure(biz = QrScanBiz.UnSupported, errorCode = "UnSupportedQrCode"))
                sendCommonEvent(CommonEvent.ShowLoading(false))
            } else {
                // A bizType equal to the Card type, ignoring case, goes to the card endpoint;
                // every other supported type goes to BNPL.
                if (rule.bizType.equals(QrScanBiz.Card.bizType, true)) {
                    postCardQrResult(result, isFromAlbum)
                } else {
                    postBNPLQrResult(source, result)
                }
            }
        }
    }

    /**
     * The work runs in GlobalScope, so it is not cancelled together with viewModelScope.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private fun postQrResultEvent(biz: QrScanBiz, deepLinkUrl: String? = null, code: String?) {
        GlobalScope.launch(Dispatchers.IO) {
            // A null code is sent as an empty string.
            val event = mutableMapOf("businessLine" to biz.bizType, "code" to (code ?: ""))
            // Without a deep link, only businessLine and code are tracked.
            if (deepLinkUrl.isNullOrEmpty()) {
                AnalyticsTracker.track(
                    ActionOuterClass.Action.QRRequestResult,
                    params = event.toMap()
                )
                return@launch
            }
            // If parsing or resolving the link fails, the error is swallowed and the event is
            // still tracked without bnplCodeType; a null resolve result also leaves it out.
            runCatching {
                val deeplinkInfo = deepLinkHandler.resolveDeepLink(Uri.parse(deepLinkUrl))
                deeplinkInfo?.let {
                    event["bnplCodeType"] = it.linkType.name
                }
            }
            AnalyticsTracker.track(
                ActionOuterClass.Action.QRRequestResult,
                params = event.toMap()
            )
        }
    }

    private fun startKycProcess() {
        // The Main dispatcher is used here, and loading stays on while the suspending startKycFlow
        // call runs.
        viewModelScope.launch(Dispatchers.Main) {
            sendCommonEvent(CommonEvent.ShowLoading(true))
            val launchKyc =
                paymentIntentHelper.startKycFlow(
                    vaultToken = "",
                    forwardType = "DOWNPAYMENT",
                    flowParams = FlowParams(
                        deepLink = buildDeepLink(linkType = LinkType.PAYMENT_CODE_PAGE),
                        source = "B_SCAN_C_PAGE"
                    )
                )
            sendCommonEvent(CommonEvent.ShowLoading(false))

            // StartKyc is sent only for Completed with data exactly true; any other result just
            // clears the loading.
            if (launchKyc is KycFlowResult.Completed && launchKyc.data == true) {
                sendEvent(QrEvent.StartKyc)
            }
        }
    }

    /**
     * Each action maps to exactly one private path, and the when has one branch per action
     * subtype.
     */
    override fun processAction(uiAction: UiAction) {
        when (val action = uiAction as QrAction) {
            is QrAction.ScanResult -> postQrResult(action.source, action.result, action.useCard, action.isFromAlbum)

            is QrAction.PaymentCode -> refreshPaymentCodeStatus()

            is QrAction.UserInfo -> verifyUserInfoActive()
        }
    }
}
