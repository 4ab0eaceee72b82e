/*
 * Drives a phone-number login screen by validating typed numbers, tracking checkbox state and
 * building login requests for LoginRepo. Phone input sets entry 0 of checkStates and
 * setMarketingChecked sets entry 1. Each of these recomputes allChecked, which is true only when
 * both entries are true. The stored number, prefixed with countryCode, is what fetchLoginType
 * sends, while loginWith2FA sends a biometric sign-in request carrying device and attribution ids.
 * Every LiveData update goes through postValue, so observers see changes asynchronously.
 */
package com.briretia.paylater.moudle.login.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.LoginTypeResponse
import com.briretia.commonbiz.network.LoginWith2FARequest
import com.briretia.commonbiz.network.LoginWith2FAResponse
import com.briretia.commonbiz.network.VerificationParams
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.UserInfo
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.asFlowResource
import com.briretia.paylater.moudle.contract.ContractHandler
import com.briretia.paylater.moudle.login.data.LoginRepo
import com.briretia.core.utils.DeviceInfoUtils
import kotlinx.coroutines.flow.Flow
import proto.ActionOuterClass

class LoginViewModel(
    private val loginRepo: LoginRepo,
    private val userRepo: UserRepo,
    private val globalConfigUtil: GlobalConfigUtil,
    private val appsFlyer: AppsFlyerService,
    savedStateHandle: SavedStateHandle
) : BaseViewModel() {
    /**
     * Backed by SavedStateHandle under the "phoneNumber" key, so the last valid number is restored
     * after the process is recreated.
     */
    val phoneNumber: MutableLiveData<String> = savedStateHandle.getLiveData("phoneNumber")

    fun userInfoFlow(): Flow<Resource<UserInfo>> {
        return globalConfigUtil.withGlobalConfig(userRepo.fetchUserInfo())
    }

    val countryCode: String = BridgeManager.getInstance().getAppConfig().getPhoneCountryCode()

    val marketingConsentLive = MutableLiveData(true)

    /**
     * Starts from the TOS_PP_Check_Box branch check, with the country's default-checked setting
     * passed as its third argument. onArgumentCheckedChanged and setTermsChecked change it later.
     */
    private var termsChecked = globalConfigUtil.isBranch(
        "TOS_PP_Check_Box",
        "Branch A",
        BridgeManager.getInstance().getCountrySettings().isCheckBoxDefaultChecked()
    )

    private var marketingChecked = globalConfigUtil.isBranch(
        "Marketing_Check_Box",
        "Branch A",
        BridgeManager.getInstance().getCountrySettings().isCheckBoxDefaultChecked()
    )

    // Index 0: phone number is valid; index 1: set through setMarketingChecked
    private val checkStates = Array(2) { false }
    /**
     * Recomputed by updateAllChecked after every phone input and every setMarketingChecked call.
     */
    val allChecked = MutableLiveData(false)
    /**
     * An empty string means no error should be shown.
     */
    val phoneError = MutableLiveData<String>()

    val changePhoneEnabled = BridgeManager.getInstance().getCountrySettings().isChangePhoneNumberSupported() &&
        globalConfigUtil.isBranch("Change_Phone_Number", "Branch A", false)

    val onInputPhoneNumber: (String) -> Unit = {
        if (BridgeManager.getInstance().getPhoneNumberValidator().isValid(it)) {
            // Strips one leading zero, so "0812" is stored as "812" and no zero ends up after the
            // country code in getFullPhoneNumber.
            phoneNumber.postValue(it.removePrefix("0"))
            checkStates[0] = true
            phoneError.postValue("")
        } else {
            checkStates[0] = false
            // Invalid input leaves the error blank unless the validator asks for it to be shown.
            if (BridgeManager.getInstance().getPhoneNumberValidator().shouldShowError(it)) {
                phoneError.postValue(BridgeManager.getInstance().getPhoneNumberValidator().getErrorMessage(it))
            } else {
                phoneError.postValue("")
            }
        }
        updateAllChecked()
    }

    /**
     * Only updates marketingConsentLive and logs analytics; checkStates and allChecked are not
     * touched.
     */
    val onConsentCheckedChanged: (Boolean) -> Unit = {
        marketingConsentLive.postValue(it)
        AnalyticsTracker.track(
            ActionOuterClass.Action.MarketingConsentDataClick,
            params = mapOf(Pair("status", if (it) "agree" else "disagree"))
        )
    }

    /**
     * termsChecked is not part of checkStates, so the recompute here reflects only phone validity
     * and the marketing entry.
     */
    val onArgumentCheckedChanged: (Boolean) -> Unit = {
        termsChecked = it
        updateAllChecked()
        AnalyticsTracker.track(
            ActionOuterClass.Action.TermsAgreeClick,
            params = mapOf(Pair("status", if (it) "agree" else "disagree"))
        )
    }

    private fun updateAllChecked() {
        allChecked.postValue(checkStates.all { it })
    }

    fun getFullPhoneNumber(): String {
        // With country code "62" and a stored "812", this returns "62812".
        return countryCode + phoneNumber.value
    }

    fun fetchLoginType(token: String?, scene: String?): Flow<Resource<LoginTypeResponse>> {
        // token and scene are passed through unchanged and may be null.
        return loginRepo.getLoginType(getFullPhoneNumber(), token, scene).asFlowResource()
    }

    fun loginWith2FA(
        ts: Long,
        signature: String
    ): Flow<Resource<LoginWith2FAResponse>> {
        // Pairs the caller's ts and signature with fixed literals and adds the currently checked
        // contract ids from ContractHandler under "checkedContractDisplayIds".
        return loginRepo.loginWith2FA(
            LoginWith2FARequest(
                "DEVICE_BIOMETRICS",
                VerificationParams(ts = ts, signature = signature),
                "ENABLED",
                "aaclub_flutter_app",
                appsFlyer.getAppsFlyerId(),
                DeviceInfoUtils.getDeviceId(),
                mapOf("checkedContractDisplayIds" to ContractHandler.getCheckedContractIds())
            )
        ).asFlowResource()
    }

    /**
     * Unlike setMarketingChecked, this does not recompute allChecked.
     */
    fun setTermsChecked(checked: Boolean) {
        termsChecked = checked
    }

    fun setMarketingChecked(checked: Boolean) {
        checkStates[1] = checked
        updateAllChecked()
    }
}
