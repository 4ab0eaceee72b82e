package com.briretia.commonbiz.network

import com.briretia.core.network.data.ApiResponse

/**
 * What a Flutter KYC page is opened with (as JSON in its route): the credit application, the module
 * the page collects, the NDID submit answer the flow holds so far and the progress bar's step.
 */
data class NativeToFlutterKycData(
    val creditApplicationId: String?,
    val currentModule: CreditApplicationModule?,
    val submitResult: ApiResponse<NDIDCreditApplicationResult>?,
    val appProgressBar: Int,
)
