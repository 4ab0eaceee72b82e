package com.briretia.commonbiz.network

/** Answer of api/myinfo/data: how the MyInfo retrieval of one state stands ("start", "processing", "success", ...). */
data class MyInfoDataResp(
    val myinfoStatus: String? = null
)
