/*
 * Opens a campaign action URL by passing it to the deep-link handler.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

internal suspend fun JsCallBackHandler.showAvailableCampaignAction(actionUrl: String) {
    deepLinkHandler.handleDeepLink(actionUrl)
}
