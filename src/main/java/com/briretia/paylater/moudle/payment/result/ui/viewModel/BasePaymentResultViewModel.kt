package com.briretia.paylater.moudle.payment.result.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * A payment result page's state: the primary button's text and what it does (the page's own
 * action unless [primaryAction] is set).
 */
open class BasePaymentResultViewModel : ViewModel() {
    val buttonText = MutableLiveData<String>()

    var primaryAction: (() -> Unit)? = null
}
