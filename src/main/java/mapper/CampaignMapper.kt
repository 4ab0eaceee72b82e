/*
 * Campaign pop-ups to the records of the app database.
 */
package mapper

import com.briretia.commonbiz.db.CampaignEntity
import com.briretia.commonbiz.network.CampaignPopup

/** The record of [popup] shown to [userId] at [showTime]. */
fun fromPopup(popup: CampaignPopup, userId: String, showTime: Long): CampaignEntity =
    CampaignEntity(userId, popup.code, showTime)
