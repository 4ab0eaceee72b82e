package com.briretia.commonbiz.user

/**
 * The user's personal details as a KYC answer gives them; [dataTransparencyMap] keeps the answer's
 * own map beside the typed fields (see KycDataMapper.toPersonalInfo).
 */
data class PersonalInfo(
    var dataTransparencyMap: Map<String, Any?>? = null,
)
