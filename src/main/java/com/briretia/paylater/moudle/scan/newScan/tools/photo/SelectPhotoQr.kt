package com.briretia.paylater.moudle.scan.newScan.tools.photo

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Picks a photo from the gallery and reads the QR code in it with ZXing; [onResult] gets the
 * code's text, or null when the pick was cancelled or the photo holds no code. [isBlocked] while
 * the picker is open.
 */
class SelectPhotoQr(private val onResult: (String?) -> Unit) {
    private var launcher: ActivityResultLauncher<String>? = null

    var isBlocked: Boolean = false
        private set

    /** Must run in onCreate, before the activity is started. */
    fun register(activity: ComponentActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            isBlocked = false
            onResult(uri?.let { decode(activity, it) })
        }
    }

    fun pick(activity: ComponentActivity) {
        isBlocked = true
        launcher?.launch("image/*")
    }

    private fun decode(activity: ComponentActivity, uri: Uri): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val metrics = activity.resources.displayMetrics
        val maxSide = maxOf(metrics.widthPixels, metrics.heightPixels)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
