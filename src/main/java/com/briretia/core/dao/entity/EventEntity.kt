package com.briretia.core.dao.entity

import proto.EventOuterClass.Event

/**
 * One tracked event waiting for upload, with the app version, user and project it is uploaded
 * under. [id] is 0 until the row is stored; the store assigns it.
 */
data class EventEntity(
    val id: Long,
    val event: Event,
    val appVersion: String,
    val userId: String?,
    val projectName: String?,
)
