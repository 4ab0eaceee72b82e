/*
 * Holds a merchant's name, logo URL, brand id and CusInfo outlet info, all serializable.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class Merchant(
    val name: String? = null,
    val logoUrl: String? = null,
    val merchantBrandId: String? = null,
    val cusInfo: CusInfo? = null
) : Serializable
