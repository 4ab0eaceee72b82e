/*
 * Builds the ordered page list of a cash KYC flow the same way as the card provider, but from the
 * cash page catalogue and with one swap. When the OCR module has its IQA service enabled and the
 * catalogue holds the IQA step page, that page stands in for the OCR step page.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.NodeType
import beldenix.Page as Page2

class CashFlowNodeProvider : FlowNodesBuilder {

    override fun buildNodes(
        modulesArray: Array<List<CreditApplicationModule>>,
        isNewFlowEntry: Boolean,
        scenario: String?
    ): List<Page2> {
        val kycPages = mutableListOf<Page2>()
        // An empty array returns an empty list without reading the app config.
        if (modulesArray.isEmpty()) return kycPages
    
        val atomeNodes = BridgeManager.getInstance().getAppConfig().getCashBeldeNix()
    
        if (isNewFlowEntry) {
            Page2.findPage(atomeNodes, "RETURN_KYC_LANDING_PAGE", NodeType.StepNode)?.let { kycPages.add(it) }
        }

        // Only modulesArray[0] is read.
        modulesArray[0].forEach { module ->
            when (val page = Page2.findPage(atomeNodes, module.module.orEmpty(), NodeType.StepNode)) {
                null -> {
                    Page2.findPage(atomeNodes, module.module.orEmpty(), NodeType.SubStepNode)?.let { subPage -> kycPages.add(subPage) }
                }
                else -> {
                    // Looked up for every module that has a step page, though only the OCR module
                    // can use it.
                    val iqaPage = Page2.findPage(atomeNodes, "OCR_IQA_SERVICE", NodeType.StepNode)
                    if(module.module == "OCR" && module.iqaServiceEnable == true && iqaPage != null){
                        kycPages.add(iqaPage)
                    } else {
                        kycPages.add(page)
                    }
                }
            }
        }
        return kycPages
    }
}
