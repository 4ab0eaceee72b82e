package com.briretia.commonbiz.network

/**
 * Body of the credit-application / KYC submit calls. Each screen fills only its own fields.
 */
data class ApplicationInfo(
    val creditApplicationId: String? = null,
    val applicationId: String? = null,
    val idType: String? = null,
    val fullName: String? = null,
    val idNumber: String? = null,
    val livenessId: String? = null,
    val icFrontPhoto: String? = null,
    val icBackPhoto: String? = null,
    val icFrontPhotoUrl: String? = null,
    val icBackPhotoUrl: String? = null,
    val icFrontPhotoPath: String? = null,
    val KtpHoldingPath: String? = null,
    val modules: List<SubmitCreditApplicationModule>? = null,
    val submitModules: List<SubmitCreditApplicationModule>? = null,
    val modulesToSubmit: List<SubmitCreditApplicationModule>? = null
)
