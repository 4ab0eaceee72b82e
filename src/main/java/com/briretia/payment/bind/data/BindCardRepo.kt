/*
 * Wraps the card-binding ApiService calls. Most methods return cold flows that create an
 * ApiService from apiFactory only when collected and emit that one call's result, so nothing is
 * sent until collection and each new collection sends the call again. fetchBGPayToken instead
 * suspends: it posts data to baseUrl plus "v1/tokens" with a Basic header built from the API key,
 * then converts the body map to GBPayTokenResponse through JSON, giving null on any exception.
 */
package com.briretia.payment.bind.data

import android.util.Base64
import com.briretia.commonbiz.network.AddBankCardReq
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CardNoReq
import com.briretia.commonbiz.network.GBPayRequestData
import com.briretia.commonbiz.network.GBPayTokenResponse
import com.briretia.commonbiz.network.TDSQueryRequest
import com.briretia.core.bridge.AppContextHolder
import com.briretia.core.utils.fromJson
import com.briretia.core.utils.toJson
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow
import retrofit2.Response

class BindCardRepo(internal val apiFactory: ApiFactory) {

    fun addBankCard(addBankCardReq: AddBankCardReq) =
        flow {
            apiFactory.create(ApiService::class.java).addBankCard(addBankCardReq).let { emit(it) }
        }

    suspend fun fetchBGPayToken(data: GBPayRequestData?): GBPayTokenResponse? {
        val response: Response<*>
        return try {
            // Basic auth: the API key is the user name, the password stays empty
            val originStr = "${AppContextHolder.appComponent.networkConfig.apiKey}:"
            // NO_WRAP keeps the encoded value on one line so the header has no line break; an API
            // key "k" becomes "k:" and then "azo=".
            val base64Str = Base64.encodeToString(originStr.toByteArray(), Base64.NO_WRAP)
            response = apiFactory.create(ApiService::class.java).postToUrl(
                AppContextHolder.appComponent.networkConfig.baseUrl + "v1/tokens",
                data,
                mapOf(("Authorization" to "Basic $base64Str")),
            )
            // A null body gives null; a body that is not a HashMap throws ClassCastException,
            // which the catch below turns into null.
            return response.body().let { res ->
                val hashMap = res as HashMap<*, *>?
                if (hashMap != null) {
                    hashMap.toJson()?.fromJson(GBPayTokenResponse::class.java)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Failures are only printed, so callers get the same null as for an empty body.
            e.printStackTrace()
            null
        }
    }

    fun fetchCardBin(cardNo: String) =
        flow {
            val result = apiFactory.create(ApiService::class.java).getCardBin(CardNoReq(cardNo))
            emit(result)
        }

    fun fetchStripeClientSecret(paymentMethodId: String?, binQueryCardNo: String?) =
        flow {
            val result = apiFactory.create(ApiService::class.java).getStripeClientSecret(paymentMethodId, binQueryCardNo)
            emit(result)
        }

    fun queryThreeDSResult(encryptedCardToken: TDSQueryRequest) =
        flow {
            val result = apiFactory.create(ApiService::class.java).submit3dsResult(encryptedCardToken)
            emit(result)
        }
}
