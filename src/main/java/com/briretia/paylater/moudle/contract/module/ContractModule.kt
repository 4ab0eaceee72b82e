/*
 * Loads a screen's agreement list into a LiveData held by the ViewModel. The first call starts one
 * backend request in viewModelScope, and every caller gets the same LiveData.
 */
package com.briretia.paylater.moudle.contract.module

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ContractDisplayData
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asFlowResource
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/** The agreements a screen shows, loaded once from the backend for the screen's location. */
class ContractModule(private val apiFactory: ApiFactory) : ViewModel() {
    private val contracts = MutableLiveData<ContractDisplayData>()

    fun contracts(location: String): LiveData<ContractDisplayData> {
        // The guard checks only the value. A call made while a request is running, or after a
        // failed one, starts another request. Once a value exists, the location of later calls is
        // ignored.
        if (contracts.value == null) {
            viewModelScope.launch {
                flow { emit(apiFactory.create(ApiService::class.java).getContractDisplay(location)) }
                    .asFlowResource()
                    .collect { if (it.status == Status.SUCCESS) contracts.value = it.data }
            }
        }
        return contracts
    }
}
