/*
 * Drives a liveness check: clickNext fetches a license through the repository and service and
 * posts a license URL or an error, startLiveness hands off to the service, and uploadImageSequence
 * sends captured data while reporting loading and uploadFinished. Work runs on the IO dispatcher,
 * so each LiveData update uses postValue.
 */
package com.briretia.biometrics.kyc

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.biometrics.LivenessServiceImpl
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onFailure
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Handling request for liveness
 */
class LivenessViewModel(
    private val livenessRepo: LivenessRepo,
    private val livenessServiceImpl: LivenessServiceImpl
) :
    BaseViewModel() {

    private val mutableLicense = MutableLiveData<String>()
    val license: MutableLiveData<String> = mutableLicense

    private val mutableLoading = MutableLiveData<Boolean>()
    val loading: MutableLiveData<Boolean> = mutableLoading

    private val mutableErrorMessage = MutableLiveData<String>()
    val errorMessage: MutableLiveData<String> = mutableErrorMessage

    val uploadFinished: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * request this api to get the license from bio services
     */
    fun clickNext() {
        viewModelScope.launch(Dispatchers.IO) {
            val licenseResponse = livenessServiceImpl.requestLicense(livenessRepo.fetchLivenessLicense())
            // Only the exact code "SUCCESS" yields a license URL; any other code goes to the error
            // branch.
            if (licenseResponse.code == "SUCCESS") {
                mutableLicense.postValue(livenessServiceImpl.toLicenseUrl(licenseResponse.data?.license))
            } else {
                // A null message is posted as an empty string, so observers still receive an error
                // event.
                mutableErrorMessage.postValue(licenseResponse.message ?: "")
            }
        }
    }

    fun startLiveness() {
        livenessServiceImpl.start()
    }

    // upload the captured liveness image sequence
    fun uploadImageSequence(livenessDataUploadReq: LivenessDataUploadReq) {
        viewModelScope.launch(Dispatchers.IO) {
            val res = livenessRepo.uploadLivenessData(livenessDataUploadReq)
            // Nothing runs until collect() subscribes; on success observers see loading true, then
            // loading false and uploadFinished true, and on failure uploadFinished is false
            // instead.
            res.asResource()
                .onSuccess {
                    mutableLoading.postValue(false)
                    uploadFinished.postValue(true)
                }.onFailure { _, _, _ ->
                    mutableLoading.postValue(false)
                    uploadFinished.postValue(false)
                }.onStart {
                    mutableLoading.postValue(true)
                }.collect()
        }
    }
}
