/*
 * Crops a captured bitmap to the mask area and saves it as a JPEG. The crop uses the camera-view
 * size, the mask size and the config crop offsets, and the JPEG uses the configured quality.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import android.graphics.Bitmap
import com.briretia.core.bridge.BridgeManager
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream

suspend fun cropAndCompressPhoto(
    bitmap: Bitmap,
    cvSize: Pair<Int, Int>,
    maskSize: Pair<Int, Int>,
    file: File
): Triple<Boolean, Bitmap?, File?> {
    val croppedBitmap = ImageUtil.croppedBitmap(
        bitmap,
        cvSize.first,
        cvSize.second,
        maskSize.first,
        maskSize.second,
        BridgeManager.getInstance().getAppConfig().getOcrCropOffsetX(),
        BridgeManager.getInstance().getAppConfig().getOcrCropOffsetY()
    )
    // If ImageUtil returns no output file, the result is (false, null, null).
    val outputMediaFile = ImageUtil.getOutputMediaFile(
        1,
        file
    ) ?: return Triple(false, null, null)

    // If the stream cannot be opened, runCatching turns the failure into the same (false, null,
    // null) result.
    val stream = kotlin.runCatching { SentryFileOutputStream.Factory.create(FileOutputStream(outputMediaFile), outputMediaFile) }
        .getOrNull()
        ?: return Triple(false, null, null)
    // use closes the stream even if compress throws. compressSuccess holds the Boolean that
    // Bitmap.compress returns.
    val compressSuccess = stream.use {
        croppedBitmap.compress(
            Bitmap.CompressFormat.JPEG,
            BridgeManager.getInstance().getAppConfig().getOcrImageQuality(),
            it
        )
    }

    // The cropped bitmap and file are returned even when compression fails, so callers must check
    // the first value.
    return Triple(compressSuccess, croppedBitmap, outputMediaFile)
}
