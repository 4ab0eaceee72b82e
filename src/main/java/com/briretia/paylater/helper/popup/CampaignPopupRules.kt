/*
 * Which campaign pop-ups may be shown: the conditions a pop-up waits for and whether the user
 * has already been shown it.
 */
package com.briretia.paylater.helper.popup

import com.briretia.commonbiz.db.CampaignEntity
import com.briretia.commonbiz.network.CampaignPopup

/** The conditions the screen must report before this pop-up shows; none for a plain pop-up. */
fun CampaignPopup.conditionsOf(): Set<String> = conditions.orEmpty().toSet()

/** Whether the user's records hold a showing of this pop-up. */
fun CampaignPopup.isShown(entries: List<CampaignEntity>): Boolean = entries.findEntry(code)?.showTime != null

fun List<CampaignEntity>.findEntry(code: String?): CampaignEntity? = firstOrNull { it.code == code }
