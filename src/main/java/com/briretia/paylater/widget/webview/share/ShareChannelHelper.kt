/*
 * Builds what a share sheet shows for a page's share call: the text/link channel rows and the
 * image-mode channels (the remote lists when the A/B test gives them, else the app's own) and the
 * content to share.
 */
package com.briretia.paylater.widget.webview.share

import android.net.Uri
import appcontext.AppContainer
import com.briretia.commonbiz.network.ShareChannelDTO
import com.briretia.commonbiz.network.ShareChannelGroupDTO

/**
 * A share sheet's content: [channelGroups], the "text_link" groups' rows by line number,
 * [imageChannels] of the "image" groups, and what they share. [channels] are all text/link ones.
 */
data class ShareConfig(
    val channelGroups: List<List<ShareChannelDTO>>,
    val imageChannels: List<ShareChannelDTO>,
    val text: String,
    val url: String?,
    val title: String?,
    val imageUri: Uri?,
    val trackParams: Map<String, String>,
) {
    val channels: List<ShareChannelDTO> get() = channelGroups.flatten()
}

object ShareChannelHelper {
    private const val TEXT_LINK = "text_link"
    private const val IMAGE = "image"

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
        val rows = textLinkRows(groups)
        val imageChannels = groups.filter { it.type == IMAGE }.flatMap { it.shareChannels.orEmpty() }
        return ShareConfig(rows, imageChannels, text, url, title, imageUri, trackParams)
    }

    /** The "text_link" groups' channel rows, by line number; empty rows are dropped. */
    fun textLinkRows(groups: List<ShareChannelGroupDTO>): List<List<ShareChannelDTO>> =
        groups.filter { it.type == TEXT_LINK }.sortedBy { it.lineNumber ?: 0 }
            .map { it.shareChannels.orEmpty() }.filter { it.isNotEmpty() }
}

/** The share channels the app ships with for [featureConfig]; this build ships none. */
fun loadLocalShareChannels(featureConfig: AppContainer.FeatureConfig): List<ShareChannelGroupDTO> = emptyList()
