package com.briretia.commonbiz.network

/** The device key biometric login will check: the device's id and its public key (X.509, Base64). */
data class BiometricsEnableRequest(val deviceId: String, val publicKey: String)
