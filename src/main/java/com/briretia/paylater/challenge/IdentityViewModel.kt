package com.briretia.paylater.challenge

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The identity step of a security verification (ID number, date of birth, or both): what its
 * layout shows, and the check, which the backend answers through [ChallengeRepo].
 */
class IdentityViewModel(private val challengeRepo: ChallengeRepo) : BaseViewModel() {
    /** Why the user is asked (such as LOGIN). */
    val scenario = MutableLiveData("")

    /** The number of the account being verified, as the user typed it; may be empty. */
    val mobileNumber = MutableLiveData("")

    /** Every field the step asks for is filled in. */
    val verifyEnabled = MutableLiveData(false)

    private val verifyResult = MutableLiveData<VerifyExt>()

    fun verifyResult(): LiveData<VerifyExt> = verifyResult

    fun updateScenario(scenario: String) {
        this.scenario.value = scenario
    }

    fun updateMobileNumber(mobileNumber: String) {
        this.mobileNumber.value = mobileNumber
    }

    fun updateVerifyEnabled(enabled: Boolean) {
        verifyEnabled.value = enabled
    }

    /** Checks the answer to the step [type] against the verification of [stageToken]. */
    fun verifyIdentity(type: String, idNumber: String, dob: String, stageToken: String) {
        viewModelScope.launch {
            challengeRepo.verifyIdNumber(UserCache.getInstance().currentUserId(), type, idNumber, dob, stageToken)
                .asFlowResource()
                .onLoading { verifyResult.value = VerifyExt.loading() }
                .onSuccess { verifyResult.value = VerifyExt.success(it?.token) }
                .onError { throwable, code, message -> verifyResult.value = VerifyExt.error(throwable, code, message) }
                .collect()
        }
    }
}
