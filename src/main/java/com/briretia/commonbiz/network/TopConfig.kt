package com.briretia.commonbiz.network

data class TopConfig(
    var icons: List<Icon> = emptyList()
)
