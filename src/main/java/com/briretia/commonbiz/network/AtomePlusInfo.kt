package com.briretia.commonbiz.network

import java.io.Serializable

/** The points an order earns, and what the user's points are worth off the next purchase. */
data class AtomePlusInfo(
    val pointsEarn: Int? = null,
    val pointsRedeemAmountString: String? = null
) : Serializable
