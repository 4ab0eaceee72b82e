package com.briretia.paylater.moudle.login.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.LoginRequest
import com.briretia.commonbiz.network.LoginTypeRequest
import com.briretia.commonbiz.network.SendOTPRequest
import com.briretia.commonbiz.network.VerificationParams
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.moudle.contract.ContractHandler
import kotlinx.coroutines.flow.flow

/** The sign-in calls: how a number signs in, its OTP, and the sign-in itself. */
class LoginRepo(private val apiFactory: ApiFactory, private val appsFlyer: AppsFlyerService) {
    private val api get() = apiFactory.create(ApiService::class.java)

    /** [token] and [scene] are the captcha's token and type, when the backend asked for one. */
    fun getLoginType(phoneNumber: String, token: String?, scene: String?) =
        flow { emit(api.getDefaultLoginType(LoginTypeRequest(phoneNumber, captchaType = scene, captchaToken = token))) }

    fun sendOtp(phoneNumber: String, channel: String?) = flow { emit(api.sendOtp(SendOTPRequest(phoneNumber, channel))) }

    /** No device attestation runs in this build, so the integrity header goes out empty. */
    fun login(request: LoginRequest) = flow { emit(api.login(request, "")) }

    /**
     * Signs in with [type] and its proof; the request carries this device, the agreements the user
     * accepted and the consents given on the sign-in screen.
     */
    fun login(type: String, verificationParams: VerificationParams, marketingConsent: Boolean, usePaymentPasscode: Boolean) =
        login(
            LoginRequest(
                type,
                verificationParams,
                null,
                CLIENT_ID,
                appsFlyer.getAppsFlyerId(),
                DeviceInfoUtils.getDeviceId(),
                mapOf(
                    "checkedContractDisplayIds" to ContractHandler.getCheckedContractIds(),
                    "marketingConsent" to marketingConsent,
                    "usePaymentPasscode" to usePaymentPasscode,
                ),
            )
        )

    fun loginWith2FA(request: LoginRequest) = login(request)

    private companion object {
        const val CLIENT_ID = "aaclub_flutter_app"
    }
}
