/*
 * Creates an empty "temp…jpg" file in the default temporary-file directory.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import java.io.File

suspend fun createTempPhotoFile(): File {
    return File.createTempFile("temp", ".jpg")
}
