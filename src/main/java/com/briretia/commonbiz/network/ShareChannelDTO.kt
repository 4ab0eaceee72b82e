package com.briretia.commonbiz.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One channel of a share-channel group: its code (WHATSAPP, COPY_LINK, SHARE_IMAGE ...), label and icon URL. */
@Keep
data class ShareChannelDTO(
    @SerializedName("code")
    val code: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("icon")
    val icon: String?,
) : Serializable
