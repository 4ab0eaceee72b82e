/*
 * Builds what a share sheet shows for a page's share call: the text/link channels (the remote
 * list when the A/B test gives one, else the app's own) and the content to share.
 */
package com.briretia.paylater.widget.webview.share

import android.net.Uri
import appcontext.AppContainer
import com.briretia.commonbiz.network.ShareChannelDTO
import com.briretia.commonbiz.network.ShareChannelGroupDTO

/** A share sheet's content: [channels] of the "text_link" groups and what they share. */
data class ShareConfig(
    val channels: List<ShareChannelDTO>,
    val text: String,
    val url: String?,
    val title: String?,
    val imageUri: Uri?,
    val trackParams: Map<String, String>,
)

object ShareChannelHelper {
    private const val TEXT_LINK = "text_link"

    fun buildShareConfig(
        remoteChannels: List<ShareChannelGroupDTO>?,
        localChannels: () -> List<ShareChannelGroupDTO>,
        text: String,
        url: String?,
        title: String?,
        imageUri: Uri?,
        trackParams: Map<String, String>,
    ): ShareConfig {
        val groups = remoteChannels ?: localChannels()
        val channels = groups.filter { it.type == TEXT_LINK }.flatMap { it.shareChannels.orEmpty() }
        return ShareConfig(channels, text, url, title, imageUri, trackParams)
    }
}

/** The share channels the app ships with for [featureConfig]; this build ships none. */
fun loadLocalShareChannels(featureConfig: AppContainer.FeatureConfig): List<ShareChannelGroupDTO> = emptyList()
