package com.briretia.commonbiz.network

import java.io.Serializable

/** What the merchant's outlet is: a neutrino outlet lets the success page be closed. */
data class CusInfo(
    val neutrinoOutlet: Boolean? = null
) : Serializable
