/*
 * Fetches a pay-integrity token for a hash and returns it prefixed with the integrity token
 * prefix, or just the prefix if the request fails. safetyApiTokenFlow turns the requestToken
 * callback into a flow. invokeSysIntegrity collects that flow in a GlobalScope coroutine tied to a
 * local Job and bridges it to the caller through a cancellable continuation. TokenCollector
 * resumes the caller on success, and the catch block reports the error and resumes on failure.
 */
package com.briretia.core.env

import android.app.Application
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.log_sdk.LogSdk
import com.blankj.utilcode.util.Utils
import com.briretia.core.service.IMobileService
import di.EntryPointLookup
import integrity.PayIntegrity
import integrity.TokenResult
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import org.json.JSONObject
import proto.ActionOuterClass

class SafetyAttestationService(
    private val payIntegrity: PayIntegrity,
    private val iMobileService: IMobileService
) {

    companion object {
        fun getInstance(): SafetyAttestationService {
            val application: Application = Utils.getApp()
            return EntryPointLookup.get(application, SafetyAttestationEntryPoint::class.java).safetyAttestationService()
        }
    }

    /**
     * Recomputed on each read. For example, a token prefix "p" with token "abc" gives "p_abc"
     * through withPrefix, while a null token gives "p_".
     */
    val prefix: String
        get() = payIntegrity.tokenPrefix() + "_"

    fun warmUp() {
    }

    private fun withPrefix(payToken: String?): String = "$prefix${payToken ?: ""}"

    /**
     * Each collection issues a fresh requestToken call. The callback launches inside the producer
     * scope because send may suspend. A null token closes the flow with the result's error, or a
     * plain Exception if there is none.
     */
    private fun safetyApiTokenFlow(hash: String): Flow<String> = callbackFlow {
        val callback: (TokenResult) -> Unit = { result ->
            launch {
                val payToken = result.token
                if (payToken != null) {
                    send(payToken)  // 发送结果到 channel
                } else {
                    close(result.error ?: Exception())  // 出现错误时关闭 Flow
                }
            }
        }

        payIntegrity.requestToken(hash, callback)

        // The flow never completes after a successful token, so the collector stays suspended here
        // until its job is cancelled.
        awaitClose()  // 挂起直到 channel 被关闭
    }

    suspend fun invokeSysIntegrity(hash: String): String {
        val parentJob = Job()
        val start = System.currentTimeMillis()
        // If 30 seconds pass, TimeoutCancellationException leaves this method, and the duration
        // tracking below is skipped. invokeOnCancellation then cancels parentJob to stop the
        // collection.
        val result: String = withTimeout(30000L) {
            suspendCancellableCoroutine {
                it.invokeOnCancellation { parentJob.cancel() }
                // Running under parentJob lets one cancel call tear down the collection and its
                // awaitClose.
                GlobalScope.launch(parentJob) {
                    safetyApiTokenFlow(hash)
                        .catch { error ->
                            error.printStackTrace()
                            AnalyticsTracker.track(
                                ActionOuterClass.Action.ATOME_APP_DEBUG,
                                params = mutableMapOf(
                                    "action" to "pay-integrity",
                                    "reason" to error.message.toString()
                                )
                            )
                            LogSdk.log(
                                "ATOME_APP_DEBUG",
                                JSONObject(
                                    mapOf(
                                        "action" to "pay-integrity",
                                        "reason" to error.message.toString()
                                    )
                                ).toString()
                            )
                            iMobileService.reportException(error)
                            // The guard stops a second resume if the continuation has already
                            // resumed or been cancelled.
                            if (it.isActive) {
                                it.resume(withPrefix(null))
                            }
                        }
                        .collect(
                            TokenCollector(it)
                        )
                }
            }
        }
        AnalyticsTracker.track(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mutableMapOf(
                "action" to "pay-integrity",
                "duration" to (System.currentTimeMillis() - start).toString()
            )
        )
        // Without this, the collecting coroutine would stay parked in awaitClose after a token
        // arrives.
        parentJob.cancel()
        return result
    }

    private inner class TokenCollector(
        private val cont: CancellableContinuation<String>
    ) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            resumeWithToken(value)
        }

        private suspend fun resumeWithToken(payToken: String) {
            // Only the first emission resumes the caller; later tokens find the continuation
            // inactive and are dropped.
            if (cont.isActive) cont.resume(withPrefix(payToken))
        }
    }
}
