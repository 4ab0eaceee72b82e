/*
 * Exposes the liveness and face-verification API calls as cold flows, and each flow emits one
 * response when collected. Nothing is sent until collection, and collecting the same flow again
 * repeats the request. ApiService is fetched from the factory on every access. Exceptions from a
 * call reach the collector.
 */
package com.briretia.paylater.moudle.kyc.liveness

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.IvsLicenseReq
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.commonbiz.network.VerifyFaceReq
import kotlinx.coroutines.flow.flow

class LivenessRepo(private val apiFactory: ApiFactory) {

    fun fetchLivenessLicense() = flow {
        emit(apiService.getLivenessLicence())
    }

    fun fetchIvsLivenessLicense(ivsLicenseReq: IvsLicenseReq) = flow {
        emit(apiService.getLicense(ivsLicenseReq))
    }

    fun uploadLivenessData(livenessDataUploadReq: LivenessDataUploadReq) = flow {
        emit(apiService.uploadLivenessResult(livenessDataUploadReq))
    }

    /**
     * The IVS variant sends the same request type to faceUpload instead of uploadLivenessResult.
     */
    fun uploadLivenessDataForIvs(livenessDataUploadReq: LivenessDataUploadReq) = flow {
        emit(apiService.faceUpload(livenessDataUploadReq))
    }

    fun verifyFaceRecognitionForIVS(verifyFaceReq: VerifyFaceReq) = flow {
        emit(apiService.verifyFace(verifyFaceReq))
    }

    /**
     * This is a getter, so each flow asks apiFactory for the service when it runs rather than
     * caching one instance.
     */
    private val apiService get() = apiFactory.create(ApiService::class.java)
}
