package com.briretia.paylater.deeplink

import com.briretia.commonbiz.network.OTPChannel

/** The channels named in a verification step's offers (maps keyed by channel type), each once. */
fun toOtpChannels(channels: List<Map<String, Any>>): List<OTPChannel> =
    channels.flatMap { it.keys }.distinct().map { OTPChannel(it) }
