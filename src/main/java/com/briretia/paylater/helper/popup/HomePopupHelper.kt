package com.briretia.paylater.helper.popup

import android.app.Activity
import com.briretia.commonbiz.network.CampaignPopup
import java.lang.ref.WeakReference

/**
 * Home-page popups are shown on the activity in front; the application reports each resumed
 * activity here. A page adds its popups under a priority key and releases them with showPopup;
 * showPopups hands the released ones, once, to the campaign pop-ups waiting to be shown
 * (CampaignPopupDispatcher) while the page's activity is the one in front.
 */
class HomePopupHelper {
    private var resumedActivity: WeakReference<Activity>? = null
    private val added = sortedMapOf<Int, List<CampaignPopup>>()
    private val released = mutableListOf<CampaignPopup>()

    fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
    }

    fun addPopup(key: Int, popups: List<CampaignPopup>?) {
        if (!popups.isNullOrEmpty()) added[key] = popups
    }

    fun showPopup(key: Int) {
        added.remove(key)?.let { released.addAll(it) }
    }

    fun showPopups(activity: Activity) {
        if (released.isEmpty() || resumedActivity?.get() !== activity) return
        CampaignPopupDispatcher.addCampaigns(released.toList())
        released.clear()
    }
}
