package com.briretia.commonbiz.network

/**
 * The NDID (Thai digital ID) submit's answer: the user's details the identity provider confirmed
 * ([idpResult]) and the DOPA ID-card check's answer ([dopaResult]).
 */
class NDIDCreditApplicationResult(
    val idpResult: Map<String, Any?>? = null,
    val dopaResult: Map<String, Any?>? = null,
) : java.io.Serializable
