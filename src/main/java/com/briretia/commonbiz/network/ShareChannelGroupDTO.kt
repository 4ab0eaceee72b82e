/*
 * Carries a share-channel group's type, line number and channel list; every field is nullable and
 * the class is Serializable.
 */
package com.briretia.commonbiz.network

import androidx.annotation.Keep
import java.io.Serializable
import lg.c_2

@Keep
data class ShareChannelGroupDTO(
    @c_2("type")
    val type: String?,
    @c_2("lineNumber")
    val lineNumber: Int?,
    @c_2("shareChannels")
    val shareChannels: List<ShareChannelDTO>?,
) : Serializable
