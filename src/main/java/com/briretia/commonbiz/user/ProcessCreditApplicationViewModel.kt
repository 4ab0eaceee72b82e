/*
 * Submits a credit application through the repository and passes each resulting resource state to
 * a callback supplied by the caller. submit starts a coroutine in viewModelScope that collects the
 * repository's bnplSubmit flow, wrapped by asResource. Each emitted Resource goes to
 * handleResource, which switches to the main dispatcher and calls onSuccess, onFailed or onRunning
 * to match its status.
 */
package com.briretia.commonbiz.user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessCreditApplicationViewModel(
    private val processCreditApplicationRepo: ProcessCreditApplicationRepo,
    private val deviceInfoService: DeviceInfoService,
) : BaseViewModel() {
    val result = MutableLiveData<CreditApplicationResult>()

    var numbers: ArrayList<Int> = arrayListOf(0, 0)
    fun submit(
        applicationInfo: ApplicationInfo,
        processCreditApplicationCallBack: ProcessCreditApplicationCallBack,
    ) {
        // Launching in viewModelScope ties the submission to the view model's lifetime, so
        // clearing it cancels collection and no further callbacks fire.
        viewModelScope.launch {
            processCreditApplicationRepo.bnplSubmit(applicationInfo).asResource().collect {
                // Every emitted resource is handled in order, so one submission can reach the
                // callback several times, once per state.
                handleResource(it, processCreditApplicationCallBack)
            }
        }
    }

    // Reports each resource state to the callback on the main thread
    private suspend fun handleResource(
        resource: Resource<CreditApplicationResult>,
        processCreditApplicationCallBack: ProcessCreditApplicationCallBack,
    ) {
        // Switching to Main lets callbacks touch the UI; because withContext suspends, the next
        // emission is not handled until the callback returns.
        withContext(Dispatchers.Main) {
            when (resource.status) {
                Status.SUCCESS -> {
                    processCreditApplicationCallBack.onSuccess()
                }
                Status.FAILED -> {
                    processCreditApplicationCallBack.onFailed()
                }
                Status.RUNNING -> {
                    processCreditApplicationCallBack.onRunning()
                }
                // A global handler (security verification, KYC entrance) has taken the error over.
                Status.INTERCEPT -> {}
            }
        }
    }
}
