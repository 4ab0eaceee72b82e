package com.briretia.paylater.moudle.credit.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.blankj.utilcode.util.Utils
import com.briretia.core.bridge.BridgeManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ID photo files: crops a camera picture to the on-screen card frame, names output files, and
 * shrinks a picked gallery image to the configured size and JPEG quality.
 */
object ImageUtil {
    private const val MEDIA_TYPE_IMAGE = 1

    /**
     * The part of [bitmap] under the card frame: the preview of [cvWidth]x[cvHeight] shows the
     * picture centre-cropped, and the frame of [maskWidth]x[maskHeight] sits in its middle, moved by
     * [offsetX]/[offsetY] preview pixels. The whole picture when the preview has no size yet.
     */
    fun croppedBitmap(
        bitmap: Bitmap, cvWidth: Int, cvHeight: Int, maskWidth: Number, maskHeight: Number,
        offsetX: Int = 0, offsetY: Int = 0
    ): Bitmap {
        if (cvWidth <= 0 || cvHeight <= 0 || maskWidth.toFloat() <= 0f || maskHeight.toFloat() <= 0f) return bitmap
        val scale = maxOf(cvWidth.toFloat() / bitmap.width, cvHeight.toFloat() / bitmap.height)
        val w = (maskWidth.toFloat() / scale).toInt().coerceIn(1, bitmap.width)
        val h = (maskHeight.toFloat() / scale).toInt().coerceIn(1, bitmap.height)
        val x = ((bitmap.width - w) / 2 + offsetX / scale).toInt().coerceIn(0, bitmap.width - w)
        val y = ((bitmap.height - h) / 2 + offsetY / scale).toInt().coerceIn(0, bitmap.height - h)
        return Bitmap.createBitmap(bitmap, x, y, w, h)
    }

    /** A new file for a picture ([type] 1) in [dir]; null for another type or when [dir] cannot be made. */
    fun getOutputMediaFile(type: Int, dir: File): File? {
        if (type != MEDIA_TYPE_IMAGE) return null
        val folder = File(dir, "ocr").apply { mkdirs() }
        if (!folder.isDirectory) return null
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return File(folder, "IMG_$stamp.jpg")
    }

    /**
     * The image at [uri] scaled to fit the configured OCR maximum size and saved as JPEG in
     * [outputDir]; a failure carries an [ImageCompressException] saying why.
     */
    fun compressBitmap(uri: Uri, outputDir: File): Result<File> = runCatching {
        val bitmap = runCatching { Utils.getApp().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            ?: throw ImageCompressException(ImageErrorCode.DECODE_FAILED, "cannot read $uri")
        val config = BridgeManager.getInstance().getAppConfig()
        val max = config.getOcrMaxSize()
        val ratio = if (max == null) 1f else minOf(1f, max.width.toFloat() / bitmap.width, max.height.toFloat() / bitmap.height)
        val scaled = if (ratio < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true) else bitmap
        val file = getOutputMediaFile(MEDIA_TYPE_IMAGE, outputDir)
            ?: throw ImageCompressException(ImageErrorCode.COMPRESS_FAILED, "no output file")
        val saved = FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, config.getOcrImageQuality(), it) }
        if (!saved || file.length() == 0L) throw ImageCompressException(ImageErrorCode.COMPRESS_FAILED, "JPEG not written")
        file
    }
    /** [bitmap] turned by [degrees] (clockwise when positive). */
    fun rotatingImage(degrees: Int, bitmap: Bitmap): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * [bitmap] scaled to [width]x[height] and written over [file] as a JPEG of the configured
     * quality; what is returned is that JPEG read back in RGB_565 (what the face detector takes),
     * or null when it cannot be written.
     */
    fun optimizeBitmap(file: File, bitmap: Bitmap, width: Int, height: Int): Bitmap? {
        val scaled = if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width.coerceAtLeast(1), height.coerceAtLeast(1), true)
        val quality = BridgeManager.getInstance().getAppConfig().getOcrImageQuality()
        val saved = FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        if (!saved) return null
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })
    }
}
