/*
 * Wraps each passcode endpoint in a cold flow, so nothing is sent until a collector such as
 * BasePasscodeViewModel.submit starts. Each collection creates the service, makes one call and
 * emits its single response.
 */
package com.briretia.paylater.moudle.passcode

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CreateSecurePasswordReq
import com.briretia.commonbiz.network.ForgetSecurePasscodeReq
import com.briretia.commonbiz.network.SecurePasscodeVerifyReq
import com.briretia.commonbiz.network.VerifyPasswordReq
import kotlinx.coroutines.flow.flow

class PasswordRepo constructor(private val apiFactory: ApiFactory) {

    /**
     * The change step sends its new passcode in the same request type that creation uses.
     */
    fun changeSecurePasscodeStep2(passcode: String) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(service.changeSecurePasscodeBack(CreateSecurePasswordReq(passcode)))
    }

    fun createSecurePasscode(password: String) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(service.createSecurePasscode(CreateSecurePasswordReq(password)))
    }

    /**
     * mobileNumber and userId may be null; they are put into the request unchanged.
     */
    fun forgetSecurePasscode(mobileNumber: String?, userId: String?, passcode: String) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(service.forgetSecurePasscode(ForgetSecurePasscodeReq(mobileNumber, userId, passcode)))
    }

    /**
     * Takes passcode first and token second, the reverse of passwordVerify, although the request
     * object itself is built token first.
     */
    fun securePasswordVerify(passcode: String, token: String) =
        flow {
            val service = apiFactory.create(ApiService::class.java)
            emit(service.verifySecurePasscode(SecurePasscodeVerifyReq(token, passcode)))
        }

    fun passwordVerify(token: String, password: String) =
        flow {
            val service = apiFactory.create(ApiService::class.java)
            emit(service.verifyPaymentPassword(VerifyPasswordReq(token, password)))
        }
}
