package com.briretia.payment.bind.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.BankCardResp
import com.briretia.core.network.data.ApiResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds an ApiService receiver so getDefaultPaymentCard can be called as a function taking only its
 * continuation; any other receiver fails at invoke.
 */
internal class DefaultBankCardFunction(apiService: Any?) :
    FunctionReferenceImpl(1, apiService, ApiService::class.java, "getDefaultPaymentCard", "getDefaultPaymentCard(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    Function1<Continuation<ApiResponse<BankCardResp>>, Any?> {
    override fun invoke(continuation: Continuation<ApiResponse<BankCardResp>>): Any? {
        val service = this.receiver as ApiService
        return suspend { service.getDefaultPaymentCard() }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
