/*
 * An order as the backend returns it: its status and type, amounts held as strings, the merchant,
 * add-ons and plus and FX details. It is Java-serializable.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * merchant defaults to an empty Merchant(), so it is never null, unlike the other nested objects;
 * status is compared with OrderStatus values.
 */
data class Order(
    val id: String? = null,
    val status: String? = null,
    val orderType: String? = null,
    val currency: String? = null,
    val amountString: String? = null,
    val orderAmountFormatted: String? = null,
    val payTodayAmount: String? = null,
    val needFirstPayment: Boolean? = null,
    val merchantActionUrl: String? = null,
    val newAddress: Boolean? = null,
    val merchant: Merchant = Merchant(),
    val orderAmountExpanded: OrderAmountExpanded? = null,
    val addOnServices: List<AddOnService>? = null,
    val atomePlusInfo: AtomePlusInfo? = null,
    val fxRateSummary: FxRateSummary? = null
) : Serializable
