/*
 * Serializable holder for a page title plus an optional tip title and tip content.
 */
package com.briretia.paylater.moudle.paymentMethod.data

import java.io.Serializable

data class AddCardTip(
    val pageTitle: String,
    val tipTitle: String? = null,
    val tipContent: String? = null
) : Serializable
