/*
 * Sends a sign-in code to a phone number and then signs in with that code, using the phone number,
 * marketing consent and passcode choice the screen stored earlier. The setters must run before
 * sendOtp and login, because both read these fields when they are called.
 */
package com.briretia.paylater.moudle.login.ui.viewmodel

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.VerificationParams
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.asFlowResource
import com.briretia.paylater.moudle.login.data.LoginRepo

/** The OTP step of a sign-in: sends the code to the number and signs in with the code typed. */
class VerifyViewModel(
    private val loginRepo: LoginRepo,
    private val userRepo: UserRepo,
    private val globalConfigUtil: GlobalConfigUtil,
) : BaseViewModel() {
    /**
     * Stays empty until setPhoneNumber runs; until then, the full number is only the country code.
     */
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

    /**
     * Adds the app config's country code to the front of the stored number, so "+1" and "5551234"
     * give "+15551234".
     */
    fun getFullPhoneNumber(): String =
        BridgeManager.getInstance().getAppConfig().getPhoneCountryCode() + phoneNumber

    fun sendOtp(channel: String?) = loginRepo.sendOtp(getFullPhoneNumber(), channel).asFlowResource()

    /**
     * Signs in with the same full number that sendOtp used, so the code is checked against that
     * number.
     */
    fun login(otp: String) = loginRepo.login(
        "SMS_OTP",
        VerificationParams(phoneNumber = getFullPhoneNumber(), otp = otp),
        marketingConsent,
        userPaymentPasscode,
    ).asFlowResource()

    fun userInfoFlow() = globalConfigUtil.withGlobalConfig(userRepo.fetchUserInfo())
}
