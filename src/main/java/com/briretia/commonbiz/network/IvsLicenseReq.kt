package com.briretia.commonbiz.network

/** The liveness licence of a security verification's face step, asked for with its stage token. */
data class IvsLicenseReq(val bizToken: String? = null)
