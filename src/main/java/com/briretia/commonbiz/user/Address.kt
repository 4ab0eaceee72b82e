package com.briretia.commonbiz.user

import java.io.Serializable

/** A delivery address as the backend sends it (a merchant's, or the user's), to fill a page's form with. */
data class Address(
    val address: String? = null,
    val zip: String? = null,
) : Serializable
