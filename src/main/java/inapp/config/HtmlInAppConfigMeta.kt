/*
 * Builds the shared in-app metadata from an HTML campaign payload by copying its id, orientations,
 * type, template, name and context, and always passes a null primary container.
 */
package inapp.config

import model.HtmlCampaignPayload

/**
 * The payload is open so that a subclass can override it with a narrower payload type.
 */
internal open class HtmlInAppConfigMeta(
    instanceId: String,
    open val campaignPayload: HtmlCampaignPayload,
    containerId: Int
) : InAppConfigMeta(
    instanceId = instanceId,
    campaignId = campaignPayload.campaignId,
    containerId = containerId,
    supportedOrientations = campaignPayload.supportedOrientations,
    inAppType = campaignPayload.inAppType,
    templateType = campaignPayload.templateType,
    campaignName = campaignPayload.campaignName,
    campaignContext = campaignPayload.campaignContext,
    primaryContainer = null
) {
    /**
     * Puts the payload first, then adds the parent's own field list.
     */
    override fun toString(): String {
        return "HtmlInAppConfigMeta(campaignPayload=$campaignPayload, ${super.toString()})"
    }
}
