package com.briretia.commonbiz.network

/** A notification category and, per channel, whether the user gets it there (null: not offered). */
data class NotificationPreference(
    val category: String?,
    val push: Boolean?,
    val sms: Boolean?,
    val email: Boolean?,
    val whatsapp: Boolean?,
    val viber: Boolean?,
)
