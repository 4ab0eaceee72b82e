package com.briretia.commonbiz.network

data class ModuleField(
    val name: String? = null,
    val editable: Boolean? = null
)
