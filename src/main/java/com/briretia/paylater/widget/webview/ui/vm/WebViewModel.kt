/*
 * Backs an in-app web page: it runs a payment lookup and a merchant load-chain request on
 * viewModelScope, passes JS bridge calls on to WebViewRepo, builds form-fill maps from UserRepo,
 * and opens other screens through ARouter. The payment flow drives the global loading indicator,
 * toasts and analytics events. Page titles reach observers through titleLiveData only while
 * titleEnabled is true, and userRepo must be assigned before either auto-fill method runs.
 */
package com.briretia.paylater.widget.webview.ui.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.AfMerchantLoadChainReq
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.trackEvent
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.toast
import com.briretia.commonbiz.user.Address
import com.briretia.commonbiz.user.UserRepo
import com.briretia.paylater.moudle.main.data.MainRepo
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.widget.webview2.Argument

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import proto.ActionOuterClass
import proto.EventOuterClass

import timber.log.Timber

import wendu.dsbridge.CompletionHandler

class WebViewModel(
    val webViewRepo: WebViewRepo,
    private val mainRepo: MainRepo
) : BaseViewModel() {
    /**
     * Must be assigned before getAutoFillData or loadDeliveryMap; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userRepo: UserRepo
    /**
     * Gate for updateTitle; while false, titles are dropped, not kept for later.
     */
    var titleEnabled : Boolean = false
    val titleLiveData = MutableLiveData<String?>()

    val loadingState = MutableLiveData<Boolean>(false)

    /**
     * Each call wraps a new LiveData around the repository's flow.
     */
    fun getMainData() = mainRepo.fetchWebJs().asLiveData()

    /**
     * Loading is shown while the request runs and hidden on success and on error.
     */
    fun handleWebPayment(token: String) {
        viewModelScope.launch {
            webViewRepo.fetchPayment(token)
                .asFlowResource()
                .onRunning {
                    LoadingUtils.showLoading()
                }.onSuccess {
                    LoadingUtils.hideLoading()
                    // Only a non-null result with a paymentId records a Success event and opens
                    // the payment middle page; the whole result travels in the deep link extras.
                    it?.paymentId?.let { paymentId ->
                        trackEvent(
                            ActionOuterClass.Action.AppBrowserPaymentResult,
                            callback = ActionCallback(status = EventOuterClass.StatusMessage.Status.Success),
                            extras = mapOf("paymentId" to paymentId)
                        )
                        Timber.d("navigator /path/PaymentRequestMiddlePageActivity")
                        ARouter.getInstance().build("/path/PaymentRequestMiddlePageActivity")
                            .withSerializable(
                                "DEEPLINKINFO",
                                DeepLinkInfo(
                                    "PAY_TO_PAYMENT",
                                    paymentId,
                                    "ENABLED",
                                    extras = mapOf("payment" to it, "PaymentSource" to "IN_APP_BROWSER")
                                )
                            ).navigation()
                    }
                }.onError { error, code, message ->
                    LoadingUtils.hideLoading()
                    // The failure message is toasted, then a Failure event records its code and
                    // message.
                    message.toast(ToastType.FAIL)
                    trackEvent(
                        ActionOuterClass.Action.AppBrowserPaymentResult,
                        callback = ActionCallback(
                            status = EventOuterClass.StatusMessage.Status.Failure,
                            code = code,
                            message = message
                        )
                    )
                }.collect()
        }
    }

    /**
     * Suspends until the repository call finishes; a null map is passed through unchanged.
     */
    suspend fun handleBridgeCall(map: HashMap<String, Any>?, handler: CompletionHandler<Any?>) {
        webViewRepo.proxyRequest(map, handler)
    }

    /**
     * Hands the map and handler straight to the repository, without suspending, unlike
     * handleBridgeCall.
     */
    fun registerBridgeHandler(map: HashMap<String, Any>?, handler: CompletionHandler<Any?>) {
        webViewRepo.registerHandler(map, handler)
    }

    /** The signed-in user's details a page's form may be filled with; empty when signed out. */
    suspend fun getAutoFillData(): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Runs the lookup on the IO dispatcher; a null user gives an empty map, otherwise one
        // "userId" entry.
        userRepo.getUserInfo()?.let { mapOf("userId" to it.userId) }.orEmpty()
    }

    /** Opens [url] as a page of its own in the app's web view. */
    fun openUrl(url: String) {
        // The URL reaches the default web view route inside an Argument under the "arguments" key.
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = url))
            .navigation()
    }

    /** What a delivery form is filled with: the user's auto-fill data plus [address] when one is given. */
    suspend fun loadDeliveryMap(address: Address?): Map<String, Any?> =
        getAutoFillData() + listOfNotNull(address?.address?.let { "address" to it }, address?.zip?.let { "zip" to it })

    fun updateTitle(title: String) {
        if (titleEnabled){
            // Assigning value directly means this must be called on the main thread.
            titleLiveData.value = title
        }
    }

    fun afMerchantUrlLoadChain(
        merchantBrandId: String,
        trackingUrl: String,
        redirectUrls: List<String>
    ) {
        // Runs on the IO dispatcher inside viewModelScope, so the request is cancelled when the
        // view model is cleared; collecting the flow is what sends it.
        viewModelScope.launch(Dispatchers.IO) {
            webViewRepo
                .afMerchantUrlLoadChain(AfMerchantLoadChainReq(merchantBrandId, trackingUrl, redirectUrls))
                .asFlowResource()
                .onSuccess { merchantInfoChain ->

                }
                .onError { errorType, code, msg ->

                }
                .collect()
        }
    }

}
