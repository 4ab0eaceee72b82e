/*
 * Closed set of KYC outcomes: four plain states, dismissal, a no-asset case that may ask to close
 * the page, and a coded error.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.core.network.data.ResponseMeta

sealed class KycResult {
    object Completed : KycResult()
    object Cancelled : KycResult()
    object Rejected : KycResult()
    object Pending : KycResult()
    data class NoAssetAdding(val shouldClosePage: Boolean?) : KycResult()
    data class Error(val code: String, val message: String?, val meta: ResponseMeta? = null) : KycResult() {
        companion object
    }
    object Dismissed : KycResult()
}
