package com.briretia.commonbiz.user

/**
 * The signed-in user as the backend reports it.
 */
data class UserInfo(
    val userId: String? = null,
    val cardInfoList: List<AtomeCardInfo>? = null,
)
