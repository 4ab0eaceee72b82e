/*
 * Wraps image uploads and OCR analysis in cold flows. Each function gets an ApiService from the
 * shared factory and, when collected, emits the single response of one call. A type string picks
 * the endpoint: "CASH" selects cash OCR and "CARD" the card upload, while anything else, including
 * null, takes the generic path.
 */
package com.briretia.paylater.moudle.credit.ui.camera

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.OcrAnalysisReq
import java.io.File
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Camera Repository
 */
class PhotoRepo(private val apiFactory: ApiFactory) {

    fun fetchIqaServiceLicence() = flow {
        emit(apiFactory.create(ApiService::class.java).getIQALicence())
    }

    /**
     * For "CASH", idType fills the second request field; otherwise it fills the third. A null
     * creditApplicationId is sent as an empty string in both cases.
     */
    fun ocrAnalysis(type: String?, creditApplicationId: String?, idType: String?, icFrontPhotoPath: String?, icBackPhotoPath: String?) =
        if (type == "CASH") {
            flow {
                emit(apiFactory.create(ApiService::class.java).analyzeCashOcrImage(request = OcrAnalysisReq(creditApplicationId ?: "", idType, null, icFrontPhotoPath, icBackPhotoPath)))
            }
        } else {
            flow {
                emit(apiFactory.create(ApiService::class.java).analyzeKycOcr(request = OcrAnalysisReq(creditApplicationId ?: "", null, idType, icFrontPhotoPath, icBackPhotoPath)))
            }
        }

    fun upload(file: File, type: String? = null, creditApplicationId: String? = null) = run {
        // The multipart body is built eagerly, before the flow is collected
        val build = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        // The form part is always named "file" with filename "ic.jpg", whatever the source file is
        // called.
        val body = MultipartBody.Part.createFormData("file", "ic.jpg", build)
        flow {
            emit(
                apiFactory.create(ApiService::class.java).uploadImage(
                    body,
                    type,
                    creditApplicationId
                )
            )
        }
    }

    /**
     * Here type only chooses the route and is not forwarded. Both branches send a null type, for
     * example uploadByType("CARD", "u1", f) calls uploadPhotoForPhCard("u1", null, f).
     */
    fun uploadByType(type: String?, userId: String, file: File, creditApplicationId: String? = null) =
        if (type == "CARD") {
            uploadPhotoForPhCard(userId, null, file = file)
        } else {
            upload(file, creditApplicationId = creditApplicationId)
        }

    fun uploadPhotoForPhCard(userId: String, type: String?, file: File) = run {
        val build = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("file", "ic.jpg", build)

        // No request is made until collection, and the type given by the caller is passed straight
        // to uploadCardImage.
        flow {
            emit(
                apiFactory.create(ApiService::class.java).uploadCardImage(
                    userId, type,
                    body
                )
            )
        }
    }
}
