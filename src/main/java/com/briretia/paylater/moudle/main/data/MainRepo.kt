/*
 * Exposes the reminder, plugin-script and reCAPTCHA calls as flows that emit one response each;
 * only the script flow catches errors, logging them and completing without emitting, so the other
 * two pass failures to the collector.
 */
package com.briretia.paylater.moudle.main.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ReCaptchaReq
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import timber.log.Timber

class MainRepo(
    private val apiFactory: ApiFactory
) {

    fun fetchReminders() = flow {
        emit(
            apiFactory.create(ApiService::class.java).getReminders()
        )
    }

    // The service is resolved right away, not when the flow is collected.
    fun fetchWebJs() = (apiFactory.create(ApiService::class.java)::getPluginScript).asFlow()
        .catch { e -> Timber.e(e) }

    /**
     * The raw token is wrapped in a ReCaptchaReq body before sending.
     */
    fun postReCaptchaToken(token: String) = flow {
        emit(
            apiFactory.create(ApiService::class.java).verifyRecaptcha(ReCaptchaReq(token))
        )
    }
}
