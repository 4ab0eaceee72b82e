package com.briretia.commonbiz.network

/** One entry of the home top bar: its code, label, icon image URI, the link it opens and whether it is marked new. */
data class Icon(
    val code: String = "",
    val title: String = "",
    val iconUrl: String = "",
    val link: String = "",
    val isNew: Boolean = false,
)
