/*
 * Pairs an HTML in-app with a screen position and overrides the payload with its positioned type.
 * The parent derives the shared fields from that payload.
 */
package inapp.config

import com.moengage.inapp.model.enums.InAppPosition
import model.PositionedHtmlCampaignPayload

internal class PositionedHtmlInAppConfigMeta(
    instanceId: String,
    val position: InAppPosition,
    override val campaignPayload: PositionedHtmlCampaignPayload,
    containerId: Int,
) : HtmlInAppConfigMeta(
    instanceId = instanceId,
    campaignPayload = campaignPayload,
    containerId = containerId
)
