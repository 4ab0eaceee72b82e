package com.briretia.commonbiz.db

/** One campaign pop-up as recorded for a user: its [code] and when it was last shown ([showTime], ms). */
data class CampaignEntity(
    val userId: String,
    val code: String?,
    val showTime: Long?,
)
