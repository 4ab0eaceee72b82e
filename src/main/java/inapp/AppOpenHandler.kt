package inapp

import android.content.Context
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.enums.InAppType
import instance.InAppHelper
import model.SdkInstance
import repository.CampaignMapper
import repository.HtmlAssetCleaner
import utils.TimeUtils

/**
 * Handles app open: sync in-app data and clear html
 * 1. sync data
 * 2. clear unused html in-app assets
 */
internal class AppOpenHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_9.5.0_AppOpenHandler"

    private val storage = InAppHelper.getRepository(context, sdkInstance)

    /**
     * onAppOpen action
     * triggers sync and clean the stale html assets
     */
    fun onAppOpen() {
        try {
            sdkInstance.logger.log { "$logTag onAppOpen() : Processing app open" }
            val currentTime = TimeUtils.currentMillis()
            // For example, a stored clear time of 1000 makes clearing due only once currentTime
            // exceeds 1900.
            if (isSyncDue(currentTime)) { // clear html assets
                clearHtmlAssets()
                // Recorded only after clearing returns; if clearing throws, the old time stays and
                // the sync below is skipped, so the next open retries.
                storage.updateLastClearTime(currentTime)
            }

            // sync in-app data
            InAppHelper.getController(sdkInstance).j1(context)
            // Sync runs on every app open that gets this far, whether or not clearing was due.
            InAppHelper.getController(sdkInstance).q3(context, SyncType.APP_OPEN)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag onAppOpen() : " }
        }
    }

    private fun isSyncDue(currentTime: Long): Boolean {
        // Strictly greater, so at exactly lastClearTime + 900 clearing is not yet due.
        return storage.lastClearTime() + 900L < currentTime
    }

    /*
     * Clear cached html assets
     * 1. Get all campaigns from DB
     * 2. filter campaigns with inapp-type html
     * 3. pass their ids to the asset cleaner
     */
    private fun clearHtmlAssets() {
        sdkInstance.logger.log { "$logTag clearHtmlAssetsCache() : clearing html assets" }
        val currentCampaigns = CampaignMapper().toCampaignEntities(storage.getAllCampaigns())
        val filteredHtmlCampaignIds =
            currentCampaigns.filter { it.campaignMeta.inAppType == InAppType.HTML }
                .map { it.campaignMeta.campaignId }.toSet()
        HtmlAssetCleaner(context, sdkInstance).clear(filteredHtmlCampaignIds)
    }
}
