/*
 * Wraps verification calls to the remote ApiService, covering OTP sending and checking, biometric
 * and ID or date-of-birth checks, e-sign OTP and a forgotten-passcode step. Each method puts its
 * arguments into a request object and returns a cold Flow. When that Flow is collected, it makes
 * one service call and emits the raw response. The only shared state is the ApiFactory, and this
 * class requires no particular order of calls.
 */
package com.briretia.paylater.challenge

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.SendOTPReq
import com.briretia.commonbiz.network.SendSecurePasscodeForgetStep1Request
import com.briretia.commonbiz.network.VerifyBiometricReq
import com.briretia.commonbiz.network.VerifyDobReq
import com.briretia.commonbiz.network.VerifyIcNumberAndDobReq
import com.briretia.commonbiz.network.VerifyIcNumberReq
import com.briretia.commonbiz.network.VerifyOTPReq
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow

class ChallengeRepo(private val apiFactory: ApiFactory) {

    /**
     * The getter runs apiFactory.create on every read, so nothing is cached here and each request
     * uses whatever instance the factory returns.
     */
    private val apiService: ApiService
        get() = apiFactory.create(ApiService::class.java)

    suspend fun sendOTP(
        type: String?,
        token: String?,
        captchaType: String?,
        captchaToken: String?,
        powNonce: Long?
    ) = flow {
        // The request is sent only when the Flow is collected, not when sendOTP is called, and
        // collecting again repeats it; errors from the call reach the collector.
        emit(
            apiService.sendSecurityOTP(
                SendOTPReq(
                    type,
                    token,
                    captchaType,
                    captchaToken,
                    powNonce
                )
            )
        )
    }

    fun sendSecurePasscodeForgetStep1(
        sendSecurePasscodeForgetOTPRequest: SendSecurePasscodeForgetStep1Request
    ) = flow {
        emit(
            apiService.sendSecurePasscodeForgetStep1(sendSecurePasscodeForgetOTPRequest)
        )
    }

    fun sendESignOTP(orderId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getESignOtp(orderId))
    }

    suspend fun verifyBiometrics(token: String?, signature: String?, timestamp: Long) =
        flow {
            emit(
                apiService.verifyBiometrics(
                    VerifyBiometricReq(token, signature, timestamp)
                )
            )
        }

    // The page type decides which identity check is sent; unknown types fall back to ID number plus date of birth.
    suspend fun verifyIdNumber(
        userId: String?,
        pageType: String?,
        idNumber: String?,
        dob: String?,
        stageToken: String?
    ) = flow {
        // Matching ignores case, so "ic_number" picks verifyIc, while a null pageType matches no
        // branch and reaches the else.
        val rsp = if ("IC_NUMBER".equals(pageType, true)) {
            apiService.verifyIc(userId, VerifyIcNumberReq(idNumber, stageToken))
        } else if ("IVS_DOB".equals(pageType, true)) {
            apiService.verifyDob(userId, VerifyDobReq(dob, stageToken))
        } else if ("IVS_IC_DOB".equals(pageType, true)) {
            apiService.verifyIcAndDob(userId, VerifyIcNumberAndDobReq(idNumber, dob, stageToken))
        } else {
            apiService.verifyIcAndDob(userId, VerifyIcNumberAndDobReq(idNumber, dob, stageToken))
        }
        emit(rsp)
    }

    suspend fun verifyOTP(otp: String?, token: String?) =
        flow {
            // Null otp or token values go into VerifyOTPReq unchanged; this method does no
            // validation.
            emit(
                apiService.verityeSecurityOTP(
                    VerifyOTPReq(
                        otp,
                        token
                    )
                )
            )
        }
}
