package com.briretia.commonbiz.network

/** The home top bar: its background image (empty for none), its icons in order and its text theme ("DARK"/"LIGHT"). */
data class TopConfig(
    var background: String = "",
    var icons: List<Icon> = emptyList(),
    var theme: String = "",
)
