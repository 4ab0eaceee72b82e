package com.briretia.commonbiz.network

/** The backend's check of a scanned payment QR code: the link the app goes on with. */
data class PaymentCheckResult(val redirectUrl: String? = null)
