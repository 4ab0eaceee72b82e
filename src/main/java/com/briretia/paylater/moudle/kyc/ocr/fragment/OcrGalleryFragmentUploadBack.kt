/*
 * Compresses a back photo picked from the gallery into the app's files directory and uploads it. A
 * compression error is passed to the back failure handler instead.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.net.Uri
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OcrGalleryFragmentUploadBack {

    suspend fun execute(fragment: OcrGalleryFragment, fileUri: Uri) {

        // Step 6 is posted before compression starts, so it is reported even when compression
        // later fails.
        fragment.ocrModuleViewModel.postStep(6)
        val compressBitmap = ImageUtil.compressBitmap(fileUri, outputDir = fragment.requireContext().filesDir)
        if (compressBitmap.isSuccess) {
            val file = compressBitmap.getOrNull() as File
            // The original gallery URI is stored, not the compressed file. Front uploads pass true
            // in the third argument and back uploads pass false.
            fragment.backPhotoUri = fileUri
            fragment.ocrModuleViewModel.uploadImage(file, fragment.getBusinessLine(), false, fragment.idType, "UPLOAD_FROM_GALLERY", fragment.getCreditApplicationId())
        }
        val thExceptionOrNull = compressBitmap.exceptionOrNull()
        if (thExceptionOrNull != null) {
            // The handler clears state, updates views and shows a toast, so it is switched onto
            // the main thread.
            withContext(Dispatchers.Main) {
                OcrGalleryFragmentCompressFailedBack.execute(fragment, thExceptionOrNull)
            }
        }
    }
}
