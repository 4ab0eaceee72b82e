/*
 * Turns MyInfo repository calls into single results for callers. authorize collects one response
 * flow and maps it to Success, Failure or Cancelled. pollUntilTerminal calls getMyInfoData
 * repeatedly with the same state until the status or an error settles on an outcome. Both methods
 * set a local variable from the flow callbacks and read it once collection finishes.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResourceFlow
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.network.vo.onSuccessWithMsg
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect

/**
 * MyInfo 授权用例层。编排单次 authorize 与轮询直至终态结果。
 */
class MyInfoAuthUseCase(private val repo: MyInfoAuthRepository) {

    // 一次 authorize 调用；返回数据不完整或业务码错误时返 MyInfoAuthResult.Failure，其他异常返 Cancelled
    suspend fun authorize(state: String): MyInfoAuthResult {
        // This default is returned unchanged if the flow delivers neither a success nor an error.
        var result: MyInfoAuthResult = MyInfoAuthResult.Cancelled
        repo.getMyInfoAuthorize(state)
            .asResourceFlow()
            .onSuccessWithMsg { resp, _, s ->
                val url = resp?.authorizationUrl
                val retState = resp?.state
                // Both fields must be present; a response missing either one becomes a Failure
                // carrying the message s.
                result = if (url != null && retState != null) {
                    MyInfoAuthResult.Success(url, retState)
                } else {
                    MyInfoAuthResult.Failure(s)
                }
            }
            .onError { e, _, s ->
                result = if (e is AtomeHttpException) {
                    MyInfoAuthResult.Failure(s)
                } else {
                    MyInfoAuthResult.Cancelled
                }
            }
            .collect()
        // The callbacks only run during collect(), so result is read after the flow completes.
        return result
    }

    // 每 2s 一次 getMyInfoData，直到得出结果：
    // 成功 → MyInfoDataResult.Success；未开始(start) → MyInfoDataResult.Waiting；
    // 处理中(processing) → 继续轮询；其他状态 → MyInfoDataResult.Pending；
    // 业务码错误 → MyInfoDataResult.Error；其他异常 → MyInfoDataResult.Expired。
    suspend fun pollUntilTerminal(state: String): MyInfoDataResult {
        while (true) {
            // Reset on every pass so a value from an earlier round cannot end the loop.
            var result: MyInfoDataResult? = null
            repo.getMyInfoData(state)
                .asResourceFlow()
                .onSuccess { resp ->
                    result = when (resp?.myinfoStatus) {
                        "success" -> MyInfoDataResult.Success(state)
                        "start" -> MyInfoDataResult.Waiting
                        "processing" -> null // 仍在处理，继续轮询
                        else -> MyInfoDataResult.Pending // 其他状态
                    }
                }
                .onError { e, _, s ->
                    result = if (e is AtomeHttpException) {
                        MyInfoDataResult.Error(s) // 业务码错误
                    } else {
                        MyInfoDataResult.Expired // 其他异常
                    }
                }
                .collect()
            // A null result (status "processing", or nothing emitted) falls through to wait and
            // retry, with no attempt limit.
            result?.let { return it }
            // Because delay suspends, cancelling the calling coroutine stops the polling here.
            delay(2_000)
        }
    }
}
