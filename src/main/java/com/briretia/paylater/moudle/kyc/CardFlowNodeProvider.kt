/*
 * Builds the ordered page list of a card KYC flow from the card page catalogue in the app config.
 * A new flow entry puts the landing page first. Each module of the first list then adds its step
 * page, or else its sub-step page; a module with neither adds nothing.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.NodeType
import beldenix.Page as Page2

class CardFlowNodeProvider : FlowNodesBuilder {

    override fun buildNodes(
        modulesArray: Array<List<CreditApplicationModule>>,
        isNewFlowEntry: Boolean,
        scenario: String?
    ): List<Page2> {
        val kycPages = mutableListOf<Page2>()
        if (modulesArray.isEmpty()) return kycPages

        val atomeNodes = BridgeManager.getInstance().getAppConfig().getCardBeldeNix()

        if (isNewFlowEntry) {
            //insert landing page
            Page2.findPage(atomeNodes, "RETURN_KYC_LANDING_PAGE", NodeType.StepNode)?.let { kycPages.add(it) }
        }
    
        // Only modulesArray[0] is read.
        modulesArray[0].forEach { module ->
            when (val page = Page2.findPage(atomeNodes, module.module.orEmpty(), NodeType.StepNode)) {
                // A module with no step page falls back to its sub-step page of the same name.
                null -> Page2.findPage(atomeNodes, module.module.orEmpty(), NodeType.SubStepNode)?.let { subPage -> kycPages.add(subPage) }
                else -> kycPages.add(page)
            }
        }
        return kycPages
    }
}
