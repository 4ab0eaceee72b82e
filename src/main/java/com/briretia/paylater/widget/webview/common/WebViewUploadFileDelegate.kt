/*
 * Uploads a file a page has sent (transferFile): the one its chunks assembled under the page's
 * uuid (transferFileToDisk), as a multipart part under the page's file name and type, to the
 * backend's file upload under the signed-in user's id. No assembled file, no user, or a request
 * the backend refuses or that fails is a Failure.
 */
package com.briretia.paylater.widget.webview.common

import com.briretia.commonbiz.user.UserRepo
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.widget.webview2.bridge.TransferFileParams
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

internal class WebViewUploadFileDelegate(
    private val userRepo: UserRepo,
    private val chunkFileAssembler: ChunkFileAssembler,
    private val webViewRepo: WebViewRepo,
) {
    suspend fun upload(request: TransferFileParams): UploadResult {
        val file = chunkFileAssembler.getAssembledFile(request.uuid) ?: return UploadResult.Failure()
        val userId = userRepo.getUserInfo()?.userId ?: return UploadResult.Failure()
        val part = MultipartBody.Part.createFormData(
            "file", request.fileName ?: file.name, file.asRequestBody(request.mimeType?.toMediaTypeOrNull()),
        )
        return runCatching { webViewRepo.uploadFile(userId, part).first() }
            .fold({ UploadResult.Success(it) }, { Timber.w(it, "transferFile ${request.uuid}"); UploadResult.Failure() })
    }
}
