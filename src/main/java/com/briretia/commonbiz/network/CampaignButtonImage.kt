package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * Images of a pop-up button while pressed (clickUrl) and at rest (unclickUrl).
 */
data class CampaignButtonImage(
    val clickUrl: String? = null,
    val unclickUrl: String? = null
) : Serializable
