/*
 * Deletes the file and logs any exception instead of throwing it.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import java.io.File
import timber.log.Timber

suspend fun deletePhoto(file: File) {
    try {
        file.delete()
    } catch (e: Exception) {
        Timber.e(e)
    }

}
