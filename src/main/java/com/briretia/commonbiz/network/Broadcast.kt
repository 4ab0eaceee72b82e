package com.briretia.commonbiz.network

/** An announcement shown in a list; [cta] holds its text. */
data class Broadcast(
    val id: String? = null,
    val cta: Cta = Cta()
) {
    data class Cta(val content: String? = null)
}
