/*
 * Holds the campaign pop-ups and a single floating button, each of them nullable.
 */
package com.briretia.commonbiz.network

data class Campaigns(
    val popUps: List<CampaignPopup>? = null,
    val floatingButton: FloatingButton? = null
)
