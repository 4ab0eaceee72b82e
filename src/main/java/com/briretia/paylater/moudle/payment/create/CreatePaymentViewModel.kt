package com.briretia.paylater.moudle.payment.create

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.briretia.commonbiz.network.MerchantInfo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.asResource
import com.briretia.paylater.moudle.payment.repo.PaymentRepo

/**
 * The create-payment page's state: the merchant (from the backend), the amount typed, and the
 * payment [createPayment] asks the backend for. Next is enabled only for an amount above zero;
 * the backend refuses an amount outside the merchant's range with its message.
 */
class CreatePaymentViewModel(private val paymentRepo: PaymentRepo) : ViewModel() {
    private val merchantId = MutableLiveData<String>()

    val merchantInfo: LiveData<Resource<MerchantInfo>> =
        merchantId.switchMap { paymentRepo.fetchMerchantInfoFlow(it).asResource().asLiveData() }

    val amount = MutableLiveData("")

    val nextEnabled: LiveData<Boolean> = amount.map { parsedAmount(it) > 0 }

    /** The interest estimate is loading; the page hides its tip icon meanwhile. */
    val interestLoading = MutableLiveData(false)

    fun loadMerchantInfo(id: String) {
        merchantId.value = id
    }

    fun onMerchantLoaded() {
        amount.value = amount.value.orEmpty()
    }

    fun createPayment() = paymentRepo.createPayment(
        parsedAmount(amount.value),
        merchantInfo.value?.data?.currency ?: BridgeManager.getInstance().getCountrySettings().currency(),
        merchantId.value.orEmpty()
    )

    private fun parsedAmount(text: String?) = BridgeManager.getInstance().getAppConfig().parseAmount(text)
}
