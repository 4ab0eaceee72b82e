package com.briretia.paylater.moudle.login.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.LoginRequest
import com.briretia.commonbiz.network.LoginTypeRequest
import com.briretia.commonbiz.network.SendOTPRequest
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow

/** The sign-in calls: how a number signs in, its OTP, and the sign-in itself. */
class LoginRepo(private val apiFactory: ApiFactory) {
    private val api get() = apiFactory.create(ApiService::class.java)

    /** [token] and [scene] are the captcha's token and type, when the backend asked for one. */
    fun getLoginType(phoneNumber: String, token: String?, scene: String?) =
        flow { emit(api.getDefaultLoginType(LoginTypeRequest(phoneNumber, captchaType = scene, captchaToken = token))) }

    fun sendOtp(phoneNumber: String, channel: String?) = flow { emit(api.sendOtp(SendOTPRequest(phoneNumber, channel))) }

    /** No device attestation runs in this build, so the integrity header goes out empty. */
    fun login(request: LoginRequest) = flow { emit(api.login(request, "")) }

    fun loginWith2FA(request: LoginRequest) = login(request)
}
