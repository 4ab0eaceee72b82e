package com.briretia.paylater.moudle.payment.result.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import ui.ViewMyPoints

/**
 * The purchase-success page's state: the compliance note under the order, and the user's points
 * as the points dialog shows them.
 */
class PaymentSuccessViewModel : BasePaymentResultViewModel() {
    private val viewMyPoints = ViewMyPoints()

    init {
        buttonText.value = ResourceUtils.getString(R.string.back_to_merchant)
    }

    fun getComplianceText(): LiveData<String> = MutableLiveData(ResourceUtils.getString(R.string.payment_success_compliance))

    fun getViewMyPoints(): ViewMyPoints = viewMyPoints
}
