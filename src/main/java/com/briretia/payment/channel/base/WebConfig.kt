package com.briretia.payment.channel.base

import java.io.Serializable

/**
 * What a payment web page shows: the channel's page at [url], and the [callbackUrl] the channel
 * sends the user to when the step is over (the page then ends with that URL's query).
 */
data class WebConfig(
    val url: String,
    val callbackUrl: String?,
) : Serializable
