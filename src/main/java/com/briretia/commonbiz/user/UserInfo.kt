package com.briretia.commonbiz.user

import com.briretia.commonbiz.network.PaymentConfig

/**
 * The signed-in user as the backend reports it: the credit state ([creditInfoNewFlow]) and the
 * payment methods ([paymentConfig]) the home page reads.
 */
data class UserInfo(
    val userId: String? = null,
    val cardInfoList: List<AtomeCardInfo>? = null,
    val creditInfoNewFlow: CreditInfoNewFlow? = null,
    val paymentConfig: PaymentConfig? = null,
)

/**
 * The user's credit: [status] is UN_APPLIED (not applied yet), AUDITING, NORMAL or BLOCKED;
 * [isOverdue] when a bill is past due.
 */
data class CreditInfoNewFlow(
    val status: String? = null,
    val isOverdue: Boolean? = null,
    /** How much the backend knows of the user; "NO_INFO" before any KYC. */
    val currentUserInfoLevel: String? = null,
)
