package com.briretia.commonbiz.network

/**
 * Server-side app configuration from api/global-config.
 */
data class GlobalConfig(
    val locationFetchTimeout: Int? = null,
    val barcodePayment: Boolean? = null,
    val qrSupportRules: List<QrSupportRule>? = null,
    val isLoyaltyHomeShow: Boolean? = null,
    val shareChannelList: List<ShareChannelGroupDTO>? = null,
    /** The A/B branch ("Branch A", "Branch B") the backend puts this user in, by switch name. */
    val branchFlags: Map<String, String>? = null,
    /** The OTP channels the last login-type answer offered. */
    val otpChannels: List<OTPChannel>? = null,
    /** Whether the app shows merchants (and the pages that go with them: favourites, addresses). */
    val showMerchants: Boolean? = null,
    /** The look of the form pages' title bars ("#RRGGBB" colours); the layout's while null. */
    val toolbarConfig: ToolbarConfig? = null
)

data class ToolbarConfig(val backgroundColor: String? = null, val titleColor: String? = null)
