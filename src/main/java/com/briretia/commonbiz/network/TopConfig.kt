package com.briretia.commonbiz.network

data class TopConfig(
    val icons: List<Icon> = emptyList()
)
