/*
 * Campaign pop-ups waiting to be shown: pages add them, the screen that shows pop-ups takes them.
 */
package com.briretia.paylater.helper.popup

object CampaignPopupDispatcher {
    private val pending = mutableListOf<Any>()

    fun addCampaigns(popups: List<Any>) {
        synchronized(pending) { pending.addAll(popups) }
    }

}
