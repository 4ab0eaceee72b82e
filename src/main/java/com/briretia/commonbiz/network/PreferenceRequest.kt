package com.briretia.commonbiz.network

/** One notification preference to change: its type (e.g. "PROMOTION") and whether it is on. */
data class PreferenceRequest(val type: String, val enabled: Boolean)
