package com.briretia.paylater.moudle.login.ui.viewmodel

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.LoginRequest
import com.briretia.commonbiz.network.VerificationParams
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.moudle.contract.ContractHandler
import com.briretia.paylater.moudle.login.data.LoginRepo

/** The OTP step of a sign-in: sends the code to the number and signs in with the code typed. */
class VerifyViewModel(
    private val loginRepo: LoginRepo,
    private val userRepo: UserRepo,
    private val globalConfigUtil: GlobalConfigUtil,
    private val appsFlyer: AppsFlyerService,
) : BaseViewModel() {
    private var phoneNumber = ""
    private var marketingConsent = false
    private var userPaymentPasscode = false

    fun setPhoneNumber(phoneNumber: String) {
        this.phoneNumber = phoneNumber
    }

    fun setMarketingConsent(consent: Boolean) {
        marketingConsent = consent
    }

    fun setUserPaymentPasscode(usePaymentPasscode: Boolean) {
        userPaymentPasscode = usePaymentPasscode
    }

    fun getFullPhoneNumber(): String =
        BridgeManager.getInstance().getCountrySettings().getPhoneCountryCode() + phoneNumber

    fun sendOtp(channel: String?) = loginRepo.sendOtp(getFullPhoneNumber(), channel).asFlowResource()

    fun login(otp: String) = loginRepo.login(
        LoginRequest(
            "SMS_OTP",
            VerificationParams(phoneNumber = getFullPhoneNumber(), otp = otp),
            null,
            CLIENT_ID,
            appsFlyer.getAppsFlyerId(),
            DeviceInfoUtils.getDeviceId(),
            mapOf(
                "checkedContractDisplayIds" to ContractHandler.getCheckedContractIds(),
                "marketingConsent" to marketingConsent,
                "usePaymentPasscode" to userPaymentPasscode,
            ),
        )
    ).asFlowResource()

    fun userInfoFlow() = globalConfigUtil.withGlobalConfig(userRepo.fetchUserInfo())

    companion object {
        const val CLIENT_ID = "aaclub_flutter_app"
    }
}
