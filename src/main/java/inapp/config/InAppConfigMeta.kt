/*
 * Holds the display metadata common to every in-app variant. Subclasses pass their values up
 * through this constructor and extend toString with their own fields.
 */
package inapp.config

import campaign.CampaignContext
import com.moengage.inapp.internal.model.enums.InAppType
import model.Container

/**
 * primaryContainer may be null, and the HTML variant always passes null. supportedOrientations is
 * a star-projected Set, so its element type is not checked here.
 */
internal open class InAppConfigMeta(
    val instanceId: String,
    val campaignId: String,
    val containerId: Int,
    val supportedOrientations: Set<*>,
    val inAppType: InAppType,
    val templateType: String,
    val campaignName: String,
    val campaignContext: CampaignContext,
    val primaryContainer: Container?,
) {
    override fun toString(): String {
        return "InAppConfigMeta(instanceId=$instanceId, campaignId=$campaignId, containerId=$containerId" +
            ", supportedOrientations=$supportedOrientations, inAppType=$inAppType, templateType=$templateType" +
            ", campaignName=$campaignName, campaignContext=$campaignContext, primaryContainer=$primaryContainer)"
    }
}
