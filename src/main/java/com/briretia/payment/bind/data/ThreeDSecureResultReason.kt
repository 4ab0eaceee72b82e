/*
 * Wraps one setupIntentId in a cold flow that, on each collection, fetches its latest Stripe setup
 * attempt and emits it.
 */
package com.briretia.payment.bind.data

import com.briretia.commonbiz.network.ApiService
import kotlinx.coroutines.flow.flow

internal class ThreeDSecureResultReason(val repo: BindCardRepo, val setupIntentId: String) {
    fun flow() = flow {
        repo.apiFactory.create(ApiService::class.java).getLatestStripeSetupAttempt(setupIntentId).let {
            emit(it)
        }
    }
}
