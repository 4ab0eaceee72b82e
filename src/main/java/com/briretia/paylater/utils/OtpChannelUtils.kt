package com.briretia.paylater.utils

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.OTPChannel

/** The OTP channels the backend offers (for a sign-in, for a verification) and the one a code goes out by first. */
object OtpChannelUtils {
    fun saveChannels(globalConfigUtil: GlobalConfigUtil, channels: List<OTPChannel>?) {
        globalConfigUtil.setOtpChannels(channels)
    }

    /** The first channel offered; SMS when the backend offers none. */
    fun selectChannel(channels: List<OTPChannel>): OTPChannel = channels.firstOrNull() ?: OTPChannel("SMS")

    /**
     * The channel a verification step sends its first code by: the one its offers (maps keyed by
     * channel type) mark true; SMS when it offers none; null when the user is to choose.
     */
    fun findDefaultChannel(channels: List<Map<String, Any>>): OTPChannel? {
        if (channels.isEmpty()) return OTPChannel("SMS")
        val type = channels.firstNotNullOfOrNull { offer -> offer.entries.firstOrNull { it.value == true }?.key }
        return type?.let { OTPChannel(it) }
    }
}
