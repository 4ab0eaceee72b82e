/*
 * Wraps a photo file as a JPEG multipart part and returns a cold Flow that, when collected, calls
 * the image upload endpoint of an ApiService from the injected ApiFactory, passing the type
 * string, and emits its single response.
 */
package com.briretia.moudle.credit.repo

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class CameraRepo(private val apiFactory: ApiFactory) {

    fun upload(
            file: File,
            type: String,
    ): Flow<ApiResponse<PhotoResponse>> {

        // The part name and filename are fixed, so every upload reaches the server as front.jpg
        // whatever the type or the file's real name.
        val imageFilePart = MultipartBody.Part.createFormData(
            "file",
            "front.jpg",
            file.asRequestBody(
                "image/jpeg".toMediaTypeOrNull()
            )
        )
        return flow<ApiResponse<PhotoResponse>> {
            emit(apiFactory.create(ApiService::class.java).uploadImage(imageFilePart, type, null))
        }
    }
}
