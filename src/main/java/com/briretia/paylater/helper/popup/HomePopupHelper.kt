package com.briretia.paylater.helper.popup

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.network.CampaignPopup
import java.lang.ref.WeakReference

/**
 * Home-page popups are shown on the activity in front; the application reports each resumed
 * activity here. A page adds its popups under a priority key and releases them with showPopup;
 * showPopup and showPopups hand the released ones, once, to CampaignPopupManager while the page's activity is
 * the one in front, which shows the first the signed-in user has not seen yet.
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

    /** Releases the popups added under [key]; they show at once when an activity is in front. */
    suspend fun showPopup(key: Int) {
        added.remove(key)?.let { released.addAll(it) }
        resumedActivity?.get()?.let { showPopups(it) }
    }

    suspend fun showPopups(activity: Activity) {
        if (released.isEmpty() || resumedActivity?.get() !== activity || activity !is FragmentActivity) return
        CampaignPopupManager.addCampaignPopups(released.toList())
        released.clear()
        CampaignPopupManager.showAvailableCampaign(activity, UserCache.getInstance().currentUserId().orEmpty(), emptySet())
    }
}
