package com.briretia.commonbiz.network

data class CreditApplicationModule(
    val module: String? = null,
    val moduleId: String? = null,
    val version: String? = null,
    val handler: String? = null,
    val iqaServiceEnable: Boolean? = null,
    val fields: List<ModuleField>? = null,
    val dataTransparencyMap: Map<String, Any?>? = null,
    /** The page's tips (native form) and titles: the web page whose title is used, the page's own title. */
    val title: String? = null,
    val subtitle: String? = null,
    val webPage: String? = null,
    val pageTitle: String? = null,
    /** Whether the step opens on the verify-identity landing page. */
    val showLandingPage: Boolean? = null,
    /** What the module's page does: OCR analysis of the ID photos runs unless ocrAnalysis is false. */
    val moduleControl: ModuleControl? = null,
    /** The step the progress bar shows for this module. */
    val appProgressBar: Int? = null,
)

data class ModuleControl(val ocrAnalysis: Boolean? = null)
