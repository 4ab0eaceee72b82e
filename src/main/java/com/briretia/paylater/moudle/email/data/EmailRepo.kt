/*
 * Wraps the email check, email verification, forgot-email and OTP requests as cold flows that emit
 * one API response each when collected, and adds a one-second countdown flow for callers to drive
 * timers.
 */
package com.briretia.paylater.moudle.email.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CheckEmail
import com.briretia.commonbiz.network.SendOptReq
import com.briretia.commonbiz.network.VerifyEmailReq
import com.briretia.commonbiz.network.VerifyOptReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class EmailRepo(private val apiFactory: ApiFactory){

    /**
     * @param total 倒计时时长 单位：秒
     * @param onStart 倒计时开始 回调
     * @param onFinished 倒计时结束 回调
     * @param onTick 倒计时 每秒回调
     *
     * 一个flow的倒计时 从total倒数到0
     */
    fun countDownTimer(total: Long, onStart: (() -> Unit)?, onTick: ((Long) -> Unit)?, onFinished: (() -> Unit)?):Flow<Long> {
        // Emission and delays run on Dispatchers.IO, while the later flowOn(Dispatchers.Main)
        // moves the onStart, catch, onEach and onCompletion callbacks to the main thread.
        return flow<Long> {
            var remainTime = total
            // The loop continues while the remaining time is above -1, so total = 3 emits 3, 2, 1,
            // 0 (four values), with a one-second delay after each one, including 0.
            while (remainTime > -1) {
                emit(remainTime)
                remainTime--
                delay(1000)
            }
        }.flowOn(Dispatchers.IO)
            .onStart { onStart?.invoke() }
            .catch {
                onFinished?.invoke()
            }
            .onEach {
                onTick?.invoke(it)
            }.onCompletion {
                onFinished?.invoke()
            }.flowOn(Dispatchers.Main)
    }

    /**
     * Each collection creates a new ApiService and sends a new request, and no catch is attached,
     * so request errors reach the collector.
     */
    fun verifyCurrentEmail(email:String) = flow {
        emit(apiFactory.create(com.briretia.commonbiz.network.ApiService::class.java).checkEmail(CheckEmail(email)))
    }

    fun verifyEmail(req: VerifyEmailReq) = flow {
        emit(apiFactory.create(com.briretia.commonbiz.network.ApiService::class.java).verifyEmail(req))
    }

    fun forgotEmail() = flow {
        emit(apiFactory.create(com.briretia.commonbiz.network.ApiService::class.java).requestForgetEmail())
    }

    fun sendOpt(token:String) = flow {
        emit(apiFactory.create(com.briretia.commonbiz.network.ApiService::class.java).orderReqOtp(SendOptReq(token = token)))
    }

    fun verifyOpt(opt:String,token:String) = flow {
        emit(apiFactory.create(com.briretia.commonbiz.network.ApiService::class.java).orderValiOtp(VerifyOptReq(token = token, otp = opt)))
    }
}
