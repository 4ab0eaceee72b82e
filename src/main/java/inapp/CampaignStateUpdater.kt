/*
 * Records one more show of a stored campaign. update() loads the campaign from the in-app
 * repository, maps it to an entity, writes the incremented count with the current time in seconds,
 * then commits. All inputs are fixed at construction, so each instance works on one campaign id.
 * An Exception is logged and not thrown.
 */
package inapp

import android.content.Context
import campaign.StateUpdateData
import com.moengage.inapp.internal.model.enums.StateUpdateType
import instance.InAppHelper
import model.SdkInstance
import repository.CampaignMapper
import utils.TimeUtils

/**
 * Updates the state data for a given campaign
 * 1. Get campaign details from DB
 * 2. Update the state details in DB
 */
internal class CampaignStateUpdater {

    private val logTag = "InApp_9.5.0_UpdateCampaignState"

    private val context: Context
    private val sdkInstance: SdkInstance
    private val updateType: StateUpdateType
    private val campaignId: String
    /**
     * When true, update() skips any campaign whose template type is not SELF_HANDLED.
     */
    private val selfHandledOnly: Boolean

    constructor(
        context: Context,
        sdkInstance: SdkInstance,
        updateType: StateUpdateType,
        campaignId: String,
        selfHandledOnly: Boolean
    ) {
        this.context = context
        this.sdkInstance = sdkInstance
        this.updateType = updateType
        this.campaignId = campaignId
        this.selfHandledOnly = selfHandledOnly
    }

    /**
     * Increments the campaign's state count and records the update time
     */
    fun update() {
        try {
            sdkInstance.logger.log { "$logTag update() : Update State: $updateType, Campaign-id:$campaignId" }
            // Integer division drops the milliseconds, so 12345 ms becomes 12 s.
            val timeInSeconds = TimeUtils.currentMillis() / 1000
            val storage = InAppHelper.getRepository(context, sdkInstance)
            val campaign =
                storage.getCampaign(campaignId) ?: return // early return as state update not required without campaign meta
            val campaignEntity = CampaignMapper().toCampaignEntity(campaign)
            if (selfHandledOnly && campaignEntity.campaignMeta.templateType != "SELF_HANDLED") {
                sdkInstance.logger.log {
                    "$logTag update() : Expected template type was self-handled. Not a self handled campaign will " +
                            "ignore update."
                }
                return
            }

            // The stored show count plus one, so 3 becomes 4. The stored millisecond time is
            // carried over unchanged.
            val newDeliveryCount = campaignEntity.campaignState.showCount + 1
            storage.updateStateUpdateTime(timeInSeconds)
            // rows holds whatever updateStateCount returns and is only logged, so a zero does not
            // count as a failure.
            val rows = storage.updateStateCount(
                StateUpdateData(
                    count = newDeliveryCount,
                    timeInSeconds = timeInSeconds,
                    timeInMillis = campaignEntity.campaignState.timeInMillis
                ), campaignEntity.campaignMeta.campaignId
            )
            storage.commit()
            sdkInstance.logger.log { "$logTag update() : State Updates: $campaignId, Count: $rows" }
        } catch (e: Exception) {
            // Any Exception is logged and swallowed here, while other Throwables still propagate
            // to the caller.
            sdkInstance.logger.log(1, e) { "$logTag update() : " }
        }
    }
}
