package com.briretia.commonbiz.network

/**
 * Body of POST api/user/address. level2 and level3 are the second and third parts of the
 * "/"-separated address level path (see getUserArea).
 */
data class AddressReq(
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val apartment: String? = null,
    val level2: String? = null,
    val level3: String? = null,
    val countryCode: String? = null,
    val zip: String? = null
)
