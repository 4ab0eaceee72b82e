package com.briretia.commonbiz.network

data class SubmitCreditApplicationModule(
    val module: String? = null,
    val moduleId: String? = null,
    val version: String? = null,
    val handler: String? = null,
    /** A native form's values: field name to the value sent. */
    val fields: Map<String, String?>? = null,
)
