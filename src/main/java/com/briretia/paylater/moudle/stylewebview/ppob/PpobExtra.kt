/*
 * Carries the optional order-history URL and badge flag, read from argument JSON.
 */
package com.briretia.paylater.moudle.stylewebview.ppob

import androidx.annotation.Keep

@Keep
data class PpobExtra(val orderHistoryUrl: String?, val orderHistoryBadge: Boolean?)
