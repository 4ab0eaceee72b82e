/*
 * Loads overdue info together with the available payment methods each time a request is emitted,
 * and exposes the overdue result as uiData. The first usable payment method in the response fills
 * either paymentAsset or paymentChannel, and also fills currentPaymentMethod. These values live in
 * the SavedStateHandle, and a value already saved there is kept on later loads. fetchOverdueInfo
 * pushes a timestamp into requestFlow, and transformLatest cancels an unfinished load when a newer
 * request arrives.
 */
package com.briretia.paylater.moudle.payment.overdue.ui.viewModel

import com.briretia.core.bridge.BridgeManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodOTC
import com.briretia.commonbiz.network.PaymentMethodsResp
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.EventHelper
import com.briretia.core.bridge.PaymentMethodTypes
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.vo.asFlowResource
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import com.briretia.paylater.moudle.paymentService.PaymentServiceNavigator
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import proto.ActionOuterClass

class OverduePaymentViewModel(
    private val paymentRepo: PaymentRepo,
    private val userRepo: UserRepo,
    private val savedStateHandle: SavedStateHandle,
) : BaseViewModel() {
    /**
     * When the handle has no "isPayAllowed" entry, this defaults to true.
     */
    val isPayAllowed = savedStateHandle.getLiveData("isPayAllowed", true)

    /**
     * 请求结果中可用的 Payment Channel
     */
    val paymentChannel = savedStateHandle.getLiveData<PaymentMethodOTC?>("pc")

    /**
     * 请求结果中第一个可用的支付方式
     * <paymentInstrumentId, paymentMethodType>
     */
    val currentPaymentMethod = savedStateHandle.getLiveData<Pair<String?, String?>?>("currentPaymentMethod")

    val paymentAsset = savedStateHandle.getLiveData<PaymentAsset?>("PAYMENT_ASSET")

    private var paymentMethodsResult = MutableLiveData<PaymentMethodsResp?>()

    /**
     * For a payment channel this is null, and the type is "PC".
     */
    val paymentMethodId: String? get() = currentPaymentMethod.value?.first
    val paymentMethodType: String? get() = currentPaymentMethod.value?.second

    private val paymentIntentReq = savedStateHandle.getLiveData<PaymentIntentReq?>("PaymentIntentReq")
    private val paymentMethodSupportedSchemes =
        savedStateHandle.getLiveData<PaymentMethodSupportedSchemes?>("PaymentMethodSupportedSchemes")

    /**
     * This flow has no replay or buffer, so a request emitted while uiData has no active observer
     * is dropped. The timestamp only triggers a load and is never read.
     */
    private val requestFlow = MutableSharedFlow<Long>()

    val uiData: LiveData<*>

    init {
        uiData = requestFlow.transformLatest {
            emitAll(
                paymentRepo.fetchOverdueInfo().combine(
                    if (BridgeManager.getInstance().getAppConfig()
                            .getDefaultPaymentMethod() == PaymentMethodTypes.ZERO
                    ) {
                        // With the ZERO default, no network call is made. A single success with
                        // null data lets combine still produce a value, and then no payment method
                        // is chosen.
                        flow<ApiResponse<PaymentMethodsResp>> { emit(ApiResponse.success(data = null, extra = null)) }
                    } else {
                        PaymentServiceNavigator.paymentRouteService.fetchPaymentMethods("OVERDUE_REPAYMENT")
                    }
                ) { overdue, payMethod ->
                    val payMethodData = payMethod.data
                    // Keeps the raw response. Only the overdue data leaves this block.
                    paymentMethodsResult.value = payMethodData
                    when (val data = payMethodData?.getFirstUsablePaymentMethod()) {
                        is PaymentAsset -> {
                            paymentAsset.run {
                                // Only the first load after the value is cleared or missing sets
                                // it, so a value already saved or restored is not overwritten.
                                if (value == null) {
                                    value = data
                                    currentPaymentMethod.value =
                                        data.aaclubPaymentInstrumentId to data.paymentMethodType
                                }
                            }
                        }
                        is PaymentMethodOTC -> {
                            paymentChannel.run {
                                if (value == null) {
                                    value = data
                                    // A channel carries no instrument id, so only the type "PC" is
                                    // recorded.
                                    currentPaymentMethod.value = null to "PC"
                                }
                            }
                        }
                    }
                    // This runs after the branches above, so it reports the current pair. If
                    // nothing was assigned, that is the earlier pair or null.
                    EventHelper.trackEvent(
                        ActionOuterClass.Action.PrimaryPaymentMethodRequestResult,
                        extras = mapOf(
                            "paymentMethodId" to paymentMethodId,
                            "paymentMethodType" to paymentMethodType,
                        ),
                    )
                    // The payment method result is not passed on. uiData carries only the overdue
                    // data, wrapped as a success.
                    ApiResponse.success(data = overdue.data)
                }.asFlowResource()
            )
        }.asLiveData()
    }

    /** Asks for the overdue info again; only an observed [uiData] runs the fetch. */
    fun fetchOverdueInfo() {
        // Each call emits the current time, so repeated calls each start a new load.
        viewModelScope.launch { requestFlow.emit(System.currentTimeMillis()) }
    }
}
