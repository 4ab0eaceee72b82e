package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.AppContextHolder
import com.briretia.core.bridge.bean.NodeType
import beldenix.Page2

class CardFlowNodeProvider : NodeProvider {

    override fun provideNodes(
        modulesArray: Array<List<*>?>,
        isNewFlowEntry: Boolean,
        businessLine: String?
    ): List<beldenix.Page2> {
        val kycPages = mutableListOf<Page2>()
        if (modulesArray.isEmpty()) return kycPages

        val atomeNodes = AppContextHolder.getInstance()
            .getFlowConfig()
            .getCardFlowNodes() ?: emptyMap()

        // When configured, the landing page is always the first page.
        if (isNewFlowEntry) {
            //insert landing page
            Page2.findPage(atomeNodes, "RETURN_KYC_LANDING_PAGE", NodeType.StepNode)?.let { kycPages.add(it) }
        }
    
        // Only modulesArray[0] is read. A null first entry yields at most the landing page.
        modulesArray[0]?.forEachIndexed { index, it ->
            val module = it as CreditApplicationModule
            // A step node wins. The sub-step node is only a fallback, and modules matching neither
            // are skipped.
            when (val page = Page2.findPage(atomeNodes, module.module, NodeType.StepNode)) {
                null -> Page2.findPage(atomeNodes, module.module, NodeType.SubStepNode)?.let { subPage -> kycPages.add(subPage) }
                else -> kycPages.add(page)
            }
        }
        return kycPages
    }
}
