/*
 * Holds a credit application's id and type, its GPS and ID-photo upload settings, its
 * CreditApplicationModule list and its user info.
 */
package com.briretia.commonbiz.network

data class CreditApplicationFlow(
    val creditApplicationId: String? = null,
    val type: String? = null,
    val gpsAcquisition: String? = null,
    val icPhotoUploadType: String? = null,
    val modules: List<CreditApplicationModule>? = null,
    val userInfo: UserInfoForBuryPoint? = null
)
