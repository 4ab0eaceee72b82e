package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.AppContextHolder
import com.briretia.core.bridge.bean.NodeType
import beldenix.Page2

class CashFlowNodeProvider : NodeProvider {

    override fun provideNodes(
        modulesArray: Array<List<*>?>,
        isNewFlowEntry: Boolean,
        businessLine: String?
    ): List<beldenix.Page2> {
        val kycPages = mutableListOf<Page2>()
        if (modulesArray.isEmpty()) return kycPages
    
        val atomeNodes = AppContextHolder.getInstance()
            .getFlowConfig()
            .getCashFlowNodes() ?: emptyMap()
    
        if (isNewFlowEntry) {
            Page2.findPage(atomeNodes, "RETURN_KYC_LANDING_PAGE", NodeType.StepNode)?.let { kycPages.add(it) }
        }

        // Only modulesArray[0] is read. A null first entry yields at most the landing page.
        modulesArray[0]?.forEachIndexed { index, it ->
            val module = it as CreditApplicationModule
            when (val page = Page2.findPage(atomeNodes, module.module, NodeType.StepNode)) {
                // The IQA swap below never applies to modules found only as sub-step nodes.
                null -> {
                    Page2.findPage(atomeNodes, module.module, NodeType.SubStepNode)?.let { subPage -> kycPages.add(subPage) }
                }
                else -> {
                    // An OCR module with iqaServiceEnable == true gets the OCR_IQA_SERVICE page
                    // instead, but only when that page is configured. Otherwise it keeps its own
                    // OCR step page.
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
