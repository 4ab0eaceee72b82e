package com.briretia.paylater.moudle.kyc

import beldenix.Page
import com.briretia.commonbiz.network.CreditApplicationModule

/**
 * Turns the modules a credit application asks for into the flow's pages, by the node map:
 * [modulesArray] holds one list of modules per way through the flow (a second list when the user
 * may choose MyInfo instead); [isReturnKycEntry] puts the return-KYC landing page first.
 */
interface FlowNodesBuilder {
    fun buildNodes(modulesArray: Array<List<CreditApplicationModule>>, isReturnKycEntry: Boolean, scenario: String?): List<Page>
}
