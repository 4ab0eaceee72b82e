package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * A step the backend asks the app to run before a payment or binding goes on (a 3DS / bank
 * redirect page, a processing wait): its [type], the page [url] it opens, and what it hands over
 * in [exchangeData]. The app marks the [scenario] it runs the form in.
 */
data class ActionForm(
    val id: String? = null,
    val paymentMethodType: String? = null,
    var scenario: String? = null,
    val type: String? = null,
    val url: String? = null,
    val exchangeData: Map<String, String>? = null
) : Serializable
