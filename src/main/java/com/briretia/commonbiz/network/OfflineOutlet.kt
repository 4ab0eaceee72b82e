package com.briretia.commonbiz.network

import java.io.Serializable

/** A merchant's shop the user can visit, by name and street address. */
data class OfflineOutlet(
    val name: String? = null,
    val address: String? = null,
) : Serializable
