/*
 * Compresses a front photo picked from the gallery, checks it for a face and uploads it only when
 * a face is found. A missing face or a compression error goes to its own handler on the main
 * thread.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.graphics.BitmapFactory
import android.net.Uri
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OcrGalleryFragmentUploadFront {

    suspend fun execute(fragment: OcrGalleryFragment, fileUri: Uri) {
        // Step 2 is posted before any work, so it is reported whether or not the photo is
        // accepted.
        fragment.ocrModuleViewModel.postStep(2)
        val compressBitmap = ImageUtil.compressBitmap(fileUri, outputDir = fragment.requireContext().filesDir)
        if (compressBitmap.isSuccess) {
            val file = compressBitmap.getOrNull() as File
            // The URI is stored before face detection, so it is already set when detection fails
            // and the face-not-found handler runs.
            fragment.frontPhotoUri = fileUri
            // The compressed file is decoded back into a bitmap for detection, still on the IO
            // thread.
            if (fragment.ocrModuleViewModel.detectFace(BitmapFactory.decodeFile(file.absolutePath))) {
                fragment.ocrModuleViewModel.uploadImage(file, fragment.getBusinessLine(), true, fragment.idType, "UPLOAD_FROM_GALLERY", fragment.getCreditApplicationId())
            } else {
                withContext(Dispatchers.Main) {
                    OcrGalleryFragmentFaceNotFound.execute(fragment)
                }
            }
        }
        val thExceptionOrNull = compressBitmap.exceptionOrNull()
        if (thExceptionOrNull != null) {
            withContext(Dispatchers.Main) {
                OcrGalleryFragmentCompressFailedFront.execute(fragment, thExceptionOrNull)
            }
        }
    }
}
