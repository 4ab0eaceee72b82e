/*
 * Campaign pop-ups handed over by pages (a web page's addOneCampaign, as plain JSON values): each
 * becomes a CampaignPopup in the queue CampaignPopupManager shows from.
 */
package com.briretia.paylater.helper.popup

import com.blankj.utilcode.util.GsonUtils
import com.briretia.commonbiz.network.CampaignPopup

object CampaignPopupDispatcher {

    fun addCampaigns(popups: List<Any>) {
        CampaignPopupManager.addCampaignPopups(
            popups.map { GsonUtils.fromJson(GsonUtils.toJson(it), CampaignPopup::class.java) }
        )
    }
}
