/*
 * Adds a screen position to the common in-app metadata for nudges. Every other constructor
 * argument goes to the parent unchanged, including a primary container that may be null.
 */
package inapp.config

import campaign.CampaignContext
import com.moengage.inapp.internal.model.enums.InAppType
import com.moengage.inapp.model.enums.InAppPosition
import model.Container

internal class NudgeConfigMeta(
    instanceId: String,
    campaignId: String,
    containerId: Int,
    supportedOrientations: Set<*>,
    val position: InAppPosition,
    inAppType: InAppType,
    templateType: String,
    campaignName: String,
    campaignContext: CampaignContext,
    primaryContainer: Container?,
) : InAppConfigMeta(
    instanceId = instanceId,
    campaignId = campaignId,
    containerId = containerId,
    supportedOrientations = supportedOrientations,
    inAppType = inAppType,
    templateType = templateType,
    campaignName = campaignName,
    campaignContext = campaignContext,
    primaryContainer = primaryContainer,
) {
    /**
     * Wraps the parent's string so that the position appears before the shared fields.
     */
    override fun toString(): String {
        return "NudgeConfigMeta(position=$position, ${super.toString()})"
    }
}
