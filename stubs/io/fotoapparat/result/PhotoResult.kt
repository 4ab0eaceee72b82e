/* Stand-in for Fotoapparat's picture results (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.result

import android.graphics.Bitmap
import java.io.File

/** A picture's bitmap and how far it is rotated. */
data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

/** A value the camera gives later; here it is ready at once. */
class PendingResult<T>(private val value: T) {
    fun await(): T = value

    /** Hands the value to [callback]; the stand-in has it at once. */
    fun whenAvailable(callback: (T?) -> Unit) = callback(value)
}

/** A picture taken by the camera. */
class PhotoResult(private val photo: BitmapPhoto) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo)

    /** Writes the picture to [file] as a JPEG. */
    fun saveToFile(file: File): PendingResult<Unit> =
        PendingResult(file.outputStream().use { photo.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it); Unit })
}
