package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * A campaign pop-up: its image, up to two buttons and the page (location) it is shown on.
 */
data class CampaignPopup(
    val name: String? = null,
    val code: String? = null,
    val location: String? = null,
    val imageUrl: String? = null,
    val buttons: List<CampaignPopupButton>? = null
) : Serializable
