package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * A campaign pop-up: its image, up to two buttons, the page (location) it is shown on and the
 * conditions the screen must report before it shows.
 */
data class CampaignPopup(
    val name: String? = null,
    val code: String? = null,
    val location: String? = null,
    val imageUrl: String? = null,
    val buttons: List<CampaignPopupButton>? = null,
    val conditions: List<String>? = null
) : Serializable
