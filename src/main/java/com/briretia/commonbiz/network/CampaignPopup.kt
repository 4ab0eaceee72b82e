package com.briretia.commonbiz.network

data class CampaignPopup(
    val location: String? = null
)
