/*
 * Holds view state for a loading screen as LiveData of ViewType. loadingState starts at LOADING,
 * and the private pair keeps a writable value and a read-only view of that same value.
 */
package com.briretia.paylater.moudle.payment.overdue.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import com.dylanc.loadinghelper.ViewType

class OverdueLoadingViewModel(
    private val paymentRepo: PaymentRepo,
    private val savedStateHandle: SavedStateHandle,
) : BaseViewModel() {
    private val mutableState: MutableLiveData<ViewType> = MutableLiveData()
    private val state: LiveData<ViewType> = mutableState

    val loadingState = MutableLiveData(ViewType.LOADING)
}
