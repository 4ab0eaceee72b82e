package com.briretia.commonbiz.network

/** Answer of api/myinfo/authorize: the Singpass consent page to open and the state that names it. */
data class MyInfoAuthorizeResp(
    val authorizationUrl: String? = null,
    val state: String? = null
)
