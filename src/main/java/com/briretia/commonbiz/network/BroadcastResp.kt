package com.briretia.commonbiz.network

/** api/broadcasts: the announcements a page shows now, the first first. */
data class BroadcastResp(
    val broadcasts: List<Broadcast>? = null
)
