package com.briretia.biometrics.challenge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.biometrics.LivenessServiceImpl
import com.briretia.biometrics.R
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.IvsLicenseReq
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.commonbiz.network.VerifyFaceReq
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The face step of a security verification, for the stage token the page put in its intent as
 * "stageToken": the licence for this step, the upload of the detection's image sequence, then the
 * face check, which answers the next stage token. Each outcome is one [ChallengeUiState].
 */
class ChallengeViewModel(
    private val livenessRepo: LivenessRepo,
    private val livenessService: LivenessServiceImpl,
    private val savedStateHandle: SavedStateHandle,
) : BaseViewModel() {

    /** One outcome: its [data], or for a failure [isSuccess] false and [error] (throwable, code, message). */
    data class Outcome<T>(
        val data: T? = null,
        val isSuccess: Boolean = true,
        val error: Triple<Throwable?, String?, String?>? = null,
    )

    data class ChallengeUiState(
        val isLoading: Boolean = false,
        /** The SDK's licence check. */
        val statusResult: Outcome<String>? = null,
        val errorResult: Outcome<Unit>? = null,
        /** The next stage token once the face passed. */
        val tokenResult: Outcome<String>? = null,
        val uploadResult: Outcome<Boolean>? = null,
    )

    private val state = MutableLiveData<ChallengeUiState>()
    val uiState: LiveData<ChallengeUiState> = state

    private val stageToken: String get() = savedStateHandle.get<String>("stageToken").orEmpty()

    private fun failed(e: Throwable?, code: String?, message: String?) {
        state.value = ChallengeUiState(errorResult = Outcome(isSuccess = false, error = Triple(e, code, message)))
    }

    private fun loading() {
        state.value = ChallengeUiState(isLoading = true)
    }

    fun startChallenge() {
        livenessService.start()
        if (!livenessService.isDeviceSupported()) {
            failed(null, "DEVICE_NOT_SUPPORTED", ResourceUtils.getString(R.string.liveness_device_not_supported))
            return
        }
        viewModelScope.launch {
            livenessRepo.fetchIvsLivenessLicense(IvsLicenseReq(stageToken))
                .asResource()
                .onStart { loading() }
                .onSuccess { state.value = ChallengeUiState(statusResult = Outcome(livenessService.toLicenseUrl(it?.license))) }
                .onError(::failed)
                .collect()
        }
    }

    fun uploadLiveness(request: LivenessDataUploadReq) {
        viewModelScope.launch {
            livenessRepo.uploadLivenessDataForIvs(request)
                .asResource()
                .onStart { loading() }
                .onSuccess { state.value = ChallengeUiState(uploadResult = Outcome(true)) }
                .onError { _, _, _ -> state.value = ChallengeUiState(uploadResult = Outcome(false)) }
                .collect()
        }
    }

    /** The face check of the uploaded detection [livenessId]. */
    fun sendLivenessId(livenessId: String?) {
        viewModelScope.launch {
            livenessRepo.verifyFaceRecognitionForIVS(VerifyFaceReq(livenessId, stageToken))
                .asResource()
                .onStart { loading() }
                .onSuccess { state.value = ChallengeUiState(tokenResult = Outcome(it?.token)) }
                .onError(::failed)
                .collect()
        }
    }

    fun resetState() {
        state.value = ChallengeUiState()
    }
}
