/*
 * Models one recorded event for kotlinx.serialization, keeping attributes and times as strings
 * under the upper-case JSON keys set by SerialName.
 */
package com.moengage.core.internal.model.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the action and both time strings are required; the four other fields default to null when
 * their keys are absent.
 */
@Serializable
internal data class ViewInfo(
    @SerialName(value = "EVENT_ACTION")
    val eventAction: String,

    @SerialName(value = "EVENT_ATTRS")
    val eventAttributes: String? = null,

    @SerialName(value = "EVENT_ATTRS_CUST")
    val eventCustomAttributes: String? = null,

    @SerialName(value = "EVENT_G_TIME")
    val eventGTime: String,

    @SerialName(value = "EVENT_L_TIME")
    val eventLTime: String,

    @SerialName(value = "N_I_E")
    val nonInteractiveEvent: Int? = null,

    @SerialName(value = "IS_PORTFOLIO")
    val isPortfolioAttr: Boolean? = null
)
