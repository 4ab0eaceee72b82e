package com.briretia.paylater.utils

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.OTPChannel

/** The OTP channels the backend offers for a sign-in, and the one the OTP screen starts with. */
object OtpChannelUtils {
    fun saveChannels(globalConfigUtil: GlobalConfigUtil, channels: List<OTPChannel>?) {
        globalConfigUtil.setOtpChannels(channels)
    }

    /** The first channel offered; SMS when the backend offers none. */
    fun selectChannel(channels: List<OTPChannel>): OTPChannel = channels.firstOrNull() ?: OTPChannel("SMS")
}
