package com.briretia.commonbiz.network

/**
 * The backend's answer to starting a credit application (`api/credit-applications/flow/v3`): the
 * application with the modules still to submit, one flow page each, and the reference the flow's
 * pages report under.
 */
data class CreditApplicationFlowV3(
    val flowReferenceId: String? = null,
    val businessLine: String? = null,
    val creditApplication: CreditApplicationFlow? = null,
)
