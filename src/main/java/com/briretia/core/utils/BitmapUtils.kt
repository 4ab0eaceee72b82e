package com.briretia.core.utils

import android.graphics.Bitmap
import android.graphics.Matrix

/** Bitmap helpers. */
object BitmapUtils {
    /** [bitmap] turned by [degrees] (clockwise); the same bitmap when no turn is needed. */
    fun rotateBitmap(degrees: Int, bitmap: Bitmap): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
