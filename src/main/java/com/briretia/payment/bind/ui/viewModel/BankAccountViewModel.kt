package com.briretia.payment.bind.ui.viewModel

import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes
import com.briretia.commonbiz.user.UserRepo
import com.briretia.payment.v1.bind.data.BindPaymentMethodRepo
import com.briretia.payment.v1.bind.ui.viewModel.BaseAddPaymentMethodViewModel

/** Linking a bank account (EDDA): the banks it can be linked at, and the binding steps of its base. */
class BankAccountViewModel(repo: BindPaymentMethodRepo, userRepo: UserRepo) : BaseAddPaymentMethodViewModel(repo, userRepo) {
    private val bankList = MutableLiveData<List<PaymentMethodSupportedSchemes>>()

    fun bankList(): MutableLiveData<List<PaymentMethodSupportedSchemes>> = bankList
}
