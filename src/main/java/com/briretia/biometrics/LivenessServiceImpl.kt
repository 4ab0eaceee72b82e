package com.briretia.biometrics

import ai.advance.liveness.lib.GuardianLivenessDetectionSDK
import ai.advance.liveness.lib.Market
import android.app.Application
import com.briretia.commonbiz.network.LicenseResult
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The app's side of the liveness SDK: starts it, fetches the licence the backend issues and has
 * the SDK check it. A refused or failed licence request comes back as a response with its code
 * and message, not as an exception.
 */
class LivenessServiceImpl(private val application: Application) {

    fun start() {
        GuardianLivenessDetectionSDK.init(application, Market.Indonesia)
    }

    fun isDeviceSupported(): Boolean = GuardianLivenessDetectionSDK.isDeviceSupportLiveness()

    suspend fun requestLicense(request: Flow<ApiResponse<LicenseResult>>): ApiResponse<LicenseResult> =
        try {
            request.first()
        } catch (e: AtomeHttpException) {
            ApiResponse(e.meta.code, e.meta.msg, null, e.meta.extra)
        } catch (e: IOException) {
            ApiResponse(null, e.message, null)
        }

    /** The SDK's check of [license]: "SUCCESS", "LICENSE_EXPIRE" or another failure code. */
    fun toLicenseUrl(license: String?): String = GuardianLivenessDetectionSDK.setLicenseAndCheck(license)
}
