/*
 * Turns credit application modules into an ordered list of flow pages looked up in the app's BNPL
 * page config. An optional return-KYC landing page goes first. Then the size of the modules array
 * picks the layout. One list gives either a MyInfo entry page with a confirm branch or one page
 * per module. Two lists give a personal-info entry page whose switch branches hold the manual
 * pages and the MyInfo confirm page. Personal-info pages get a web URL built from the configured
 * web host, the business line and the optional scenario.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.bean.NodeType
import beldenix.Page as Page2
import appcontext.AppContainer
import com.briretia.core.bridge.BridgeManager

class KycFlowNodesBuilder(private val businessLine: String) : FlowNodesBuilder {

    override fun buildNodes(
        modulesArray: Array<List<CreditApplicationModule>>,
        isReturnKycEntry: Boolean,
        scenario: String?
    ): List<Page2> {
        val nodes = mutableListOf<Page2>()
        // Every page lookup below reads from this one config, and findPage may return null. A
        // missing page is skipped, so the build never fails on it.
        val configs = BridgeManager.getInstance().getAppConfig().getBnplBeldeNix()

        if (isReturnKycEntry) {
            val returnKycLandingPage = Page2.findPage(configs, "RETURN_KYC_LANDING_PAGE", NodeType.StepNode)
            returnKycLandingPage?.let {
                it.webUrl = "https://${AppContainer.getInstance().configService().webHost()}/return-kyc-landing"
                nodes.add(it)
            }
        }

        // Only sizes 1 and 2 are handled. An empty array or more than two lists adds nothing, so
        // the result holds at most the landing page.
        when (modulesArray.size) {
            1 -> {
                // Only the first module is checked, and when it is MY_INFO the rest of the list is
                // ignored. The entry page is added only if MY_INFO_CONFIRM also exists.
                if (modulesArray[0]?.getOrNull(0)?.module == "MY_INFO") {
                    // MyInfo only
                    val entryPage = Page2.findPage(configs, "ENHANCED_KYC_ENTRY")
                    if (entryPage != null) {
                        val myInfoConfirmPage = Page2.findPage(configs, "MY_INFO_CONFIRM")
                        if (myInfoConfirmPage != null) {
                            entryPage.switchProcessNames = listOf("MY_INFO_CONFIRM")
                            entryPage.switchProcessMap = mapOf("MY_INFO_CONFIRM" to listOf(myInfoConfirmPage))
                            nodes.add(entryPage)
                        }
                    }
                } else {
                    // Add individual modules
                    modulesArray[0]?.forEach { module ->
                        Page2.findPage(configs, module.module.orEmpty(), NodeType.StepNode)?.let {
                            // For example, businessLine "A" with scenario "S" gives an URL ending
                            // in /kyc?moduleType=PERSONAL_INFO&type=A&businessLine=A&scenario=S.
                            // An empty or null scenario drops the last parameter.
                            if (module.module == "PERSONAL_INFO") {
                                it.webUrl = buildString {
                                    append("https://")
                                    append(AppContainer.getInstance().configService().webHost())
                                    append("/kyc?moduleType=PERSONAL_INFO")
                                    append("&type=$businessLine")
                                    append("&businessLine=$businessLine")
                                    if (!scenario.isNullOrEmpty()) {
                                        append("&scenario=$scenario")
                                    }
                                }
                            }
                            val iqaServiceOCRNode = Page2.findPage(configs, "OCR_IQA_SERVICE", NodeType.StepNode)
                            // When the module is OCR with iqaServiceEnable true and the
                            // OCR_IQA_SERVICE page exists, that page is added in place of the
                            // module's own step page.
                            if (module.module == "OCR" && module.iqaServiceEnable == true && iqaServiceOCRNode != null) {
                                nodes.add(iqaServiceOCRNode)
                            } else {
                                nodes.add(it)
                            }
                        }?:run {
                            // When no StepNode page matches the module name, a SubStepNode page of
                            // that name is tried. The IQA swap applies only to step pages.
                            val psNode = Page2.findPage(configs, module.module.orEmpty(), NodeType.SubStepNode)
                            psNode?.let {
                                if (module.module == "PERSONAL_INFO") {
                                    it.webUrl = buildString {
                                        append("https://")
                                        append(AppContainer.getInstance().configService().webHost())
                                        append("/kyc?moduleType=PERSONAL_INFO")
                                        append("&type=$businessLine")
                                        append("&businessLine=$businessLine")
                                        if (!scenario.isNullOrEmpty()) {
                                            append("&scenario=$scenario")
                                        }
                                    }
                                }
                                nodes.add(it)
                            }
                        }
                    }
                }
            }
            // Only modulesArray[0] feeds the manual branch here; modulesArray[1] is never read,
            // and these lookups pass no node type.
            2 -> {
                // Personal info entry with manual and MyInfo options
                val entryPage = Page2.findPage(configs, "PERSONAL_INFO_ENTRY")
                if (entryPage != null) {
                    val manualModulePages = mutableListOf<Page2>()
                    modulesArray[0]?.forEach { module ->
                        Page2.findPage(configs, module.module.orEmpty())?.let {
                            if (module.module == "PERSONAL_INFO") {
                                it.webUrl = buildString {
                                    append("https://")
                                    append(AppContainer.getInstance().configService().webHost())
                                    append("/kyc?moduleType=PERSONAL_INFO")
                                    append("&type=$businessLine")
                                    append("&businessLine=$businessLine")
                                    if (!scenario.isNullOrEmpty()) {
                                        append("&scenario=$scenario")
                                    }
                                }
                            }
                            manualModulePages.add(it)
                        }
                    }


                    // Both branch names are set even when MY_INFO_CONFIRM is missing. In that case
                    // the map holds only the manual branch.
                    entryPage.switchProcessNames = listOf("PERSONAL_INFO_MANUALLY", "MY_INFO_CONFIRM")
                    val myInfoConfirmPage = Page2.findPage(configs, "MY_INFO_CONFIRM")
                    entryPage.switchProcessMap = mutableMapOf<String, List<Page2>>().apply {
                        put("PERSONAL_INFO_MANUALLY", manualModulePages)
                        myInfoConfirmPage?.let { put("MY_INFO_CONFIRM", listOf(it)) }
                    }
                    nodes.add(entryPage)
                }
            }
        }

        return nodes
    }
}
