package com.briretia.commonbiz.network

/**
 * The extra of a card or cash credit-application flow answer: the analytics data to report with it
 * and whether a return-KYC flow opens on its landing page.
 */
data class CreditApplicationFlowExtra(
    val buryData: Map<String, Any?>? = null,
    val showReturnKycLandingPage: Boolean? = null,
)
