package com.briretia.commonbiz.network

data class CreditApplicationModule(
    val module: String? = null,
    val moduleId: String? = null,
    val version: String? = null,
    val handler: String? = null,
    val iqaServiceEnable: Boolean? = null,
    val fields: List<ModuleField>? = null,
    val dataTransparencyMap: Map<String, Any?>? = null
)
