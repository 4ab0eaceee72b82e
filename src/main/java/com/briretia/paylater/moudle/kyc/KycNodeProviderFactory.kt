package com.briretia.paylater.moudle.kyc

object KycNodeProviderFactory {
    /**
     * A new flow entry takes precedence over businessLine (a null one builds the BNPL flow, as
     * PaymentIntentHelper does). Otherwise a null or unknown businessLine returns null.
     */
    fun create(businessLine: String?, isNewFlowEntry: Boolean): FlowNodesBuilder? {
        if (isNewFlowEntry) {
            return KycFlowNodesBuilder(businessLine ?: "BNPL")
        }
        return when (businessLine) {
            "CARD" -> CardFlowNodeProvider()
            "CASH" -> CashFlowNodeProvider()
            else -> null
        }
    }
}
