/*
 * Starts a KYC flow for a web bridge call and returns its result. Context JSON, when present,
 * drives a payment-linked flow; otherwise a plain flow uses the entry point and redirect URL.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import com.briretia.commonbiz.network.FlowParams
import com.briretia.paylater.moudle.kyc.BnplKycFlowParams
import com.briretia.paylater.moudle.kyc.KycFlowResult
import com.briretia.paylater.moudle.payment.PaymentSource
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken

internal suspend fun JsCallBackHandler.openKycFlowResult(
    contextData: String?,
    entryPoint: String?,
    redirectUrl: String?,
): KycFlowResult {
    // Null or empty contextData selects the plain flow; entryPoint and redirectUrl are read only
    // there.
    if (!contextData.isNullOrEmpty()) {
        val kycFlowParamsJson =
            runCatching {
                // Malformed JSON yields null instead of throwing, so every field below falls back
                // to null or an empty string.
                GsonUtils.fromJson<BnplKycFlowParams>(contextData, object : TypeToken<BnplKycFlowParams>() {}.type)
            }.getOrNull()
        return paymentIntent.startKycFlowForPayment(
            paymentId = kycFlowParamsJson?.requestParams?.paymentId ?: "",
            paymentSource =
                kycFlowParamsJson?.businessParams?.paymentSource?.let {
                    // An unrecognised name gives a null paymentSource rather than an exception.
                    runCatching { PaymentSource.valueOf(it) }.getOrNull()
                },
            paymentMethodType = kycFlowParamsJson?.requestParams?.paymentMethodType,
            paymentMethodScenario = kycFlowParamsJson?.businessParams?.paymentMethodScenario,
            FlowParams(
                destination = kycFlowParamsJson?.businessParams?.destination,
                entryPoint = kycFlowParamsJson?.requestParams?.entryPoint ?: "",
                referenceId = kycFlowParamsJson?.requestParams?.referenceId,
            ),
        )
    } else {
        // A missing redirectUrl defaults to the main path.
        return paymentIntent.startKycFlow(
            paymentMethodName = "",
            flowParams =
                FlowParams(
                    destination = redirectUrl ?: "/path/main",
                    entryPoint = entryPoint ?: "",
                ),
        )
    }
}
