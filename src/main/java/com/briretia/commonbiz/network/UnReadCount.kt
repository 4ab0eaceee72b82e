package com.briretia.commonbiz.network

/** Body of a message read/delete answer: how many messages are still unread. */
data class UnReadCount(
    val unreadCount: Int? = null
)
