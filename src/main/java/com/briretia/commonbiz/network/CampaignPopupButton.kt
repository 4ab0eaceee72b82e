/*
 * Pairs one pop-up button's ButtonAction with its pressed and resting CampaignButtonImage.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class CampaignPopupButton(
    val buttonAction: ButtonAction? = null,
    val buttonImage: CampaignButtonImage? = null
) : Serializable
