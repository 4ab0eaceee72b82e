package com.briretia.paylater.moudle.kyc

object KycNodeProviderFactory {
    /**
     * A new flow entry takes precedence over businessLine. A null or unknown businessLine returns
     * null.
     */
    fun create(businessLine: String?, isNewFlowEntry: Boolean): NodeProvider? {
        if (isNewFlowEntry) {
            return KycFlowNodesBuilder(businessLine)
        }
        return when (businessLine) {
            "CARD" -> CardFlowNodeProvider()
            "CASH" -> CashFlowNodeProvider()
            else -> null
        }
    }
}
