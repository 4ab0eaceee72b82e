/*
 * Carries a share-channel group's type, line number and channel list; every field is nullable and
 * the class is Serializable.
 */
package com.briretia.commonbiz.network

import androidx.annotation.Keep
import java.io.Serializable
import com.google.gson.annotations.SerializedName

@Keep
data class ShareChannelGroupDTO(
    @SerializedName("type")
    val type: String?,
    @SerializedName("lineNumber")
    val lineNumber: Int?,
    @SerializedName("shareChannels")
    val shareChannels: List<ShareChannelDTO>?,
) : Serializable
