package com.briretia.paylater.widget.webview.ui.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.AfMerchantLoadChainReq
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.EventHelper
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.hideLoading
import com.briretia.core.utils.showLoading
import com.briretia.core.utils.toast
import com.briretia.paylater.moudle.main.data.MainRepo
import com.briretia.paylater.widget.webview.data.WebViewRepo

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import proto.ActionOuterClass
import proto.EventOuterClass

import timber.log.Timber

import wendu.dsbridge.a_2

class WebViewModel(
    private val webViewRepo: WebViewRepo,
    private val mainRepo: MainRepo
) : BaseViewModel() {
    var titleEnabled : Boolean = false
    val titleLiveData = MutableLiveData<String?>()

    val loadingState = MutableLiveData<Boolean>(false)

    /**
     * asLiveData collects the flow only while the LiveData has active observers.
     */
    fun getMainData() = mainRepo.fetchWebJs().asLiveData()

    fun handleWebPayment(token: String) {
        viewModelScope.launch {
            webViewRepo.fetchPayment(token)
                .asFlowResource()
                .onRunning {
                    // Loading shows while the request runs and is hidden on both success and
                    // error, so each path must keep its own hideLoading call.
                    showLoading()
                }.onSuccess {
                    hideLoading()
                    // A success with a null result or null paymentId records no event and does not
                    // navigate, though loading is still hidden.
                    it?.paymentId?.let { paymentId ->
                        EventHelper.trackEvent(
                            ActionOuterClass.Action.AppBrowserPaymentResult,
                            actionCallback = ActionCallback(status = EventOuterClass.StatusMessage.Status.Success),
                            params = mapOf("paymentId" to paymentId)
                        )
                        Timber.d("navigator /path/PaymentRequestMiddlePageActivity")
                        // The deep link carries the paymentId plus the whole response under
                        // "payment", tagged with the in-app browser source.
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
                    hideLoading()
                    // Failure shows the returned message and records both code and message; no
                    // paymentId is tracked here.
                    message.toast(ToastType.FAIL)
                    EventHelper.trackEvent(
                        ActionOuterClass.Action.AppBrowserPaymentResult,
                        actionCallback = ActionCallback(
                            status = EventOuterClass.StatusMessage.Status.Failure,
                            code = code,
                            message = message
                        )
                    )
                }.collect()
        }
    }

    /**
     * Suspends until the repository call finishes; a null map or handler is passed through
     * unchanged.
     */
    suspend fun handleBridgeCall(map: HashMap<String, Any>?, handler: a_2?) {
        webViewRepo.proxyRequest(map, handler)
    }

    fun registerBridgeHandler(map: HashMap<String, Any>?, handler: a_2) {
        webViewRepo.registerHandler(map, handler)
    }

    fun updateTitle(title: String) {
        // Titles are dropped unless titleEnabled is set; assigning value must happen on the main
        // thread.
        if (titleEnabled){
            titleLiveData.value = title
        }
    }

    fun afMerchantUrlLoadChain(
        merchantBrandId: String,
        trackingUrl: String,
        redirectUrls: List<String>
    ) {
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
