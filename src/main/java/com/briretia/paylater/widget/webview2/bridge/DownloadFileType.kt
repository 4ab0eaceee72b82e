/*
 * Declares the one download type, which kotlinx.serialization reads and writes as
 * downloadAndShare.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DownloadFileType {
    @SerialName("downloadAndShare")
    DownloadAndShare,
}
