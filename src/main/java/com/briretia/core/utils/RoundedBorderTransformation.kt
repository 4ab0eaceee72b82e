/*
 * Draws the source bitmap into a pooled bitmap of the same size through a shader filling a rounded
 * rectangle, then strokes that same rectangle as the border. Glide tells transformations apart by
 * equals, hashCode and the disk cache key, and all three are derived from ID and the three
 * parameters.
 */
package com.briretia.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Glide transformation that rounds an image's corners by [radius] and draws a [strokeWidth] border
 * of [strokeColor] along the rounded edge (all in pixels).
 */
class RoundedBorderTransformation(
    private val radius: Float,
    private val strokeWidth: Float,
    private val strokeColor: Int,
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The output is sized like the source, not by outWidth and outHeight, so it keeps the
        // input's dimensions.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The inset is half the stroke because a stroke is centred on its path: a 4px border inset
        // by 2px ends exactly at the bitmap edge.
        val inset = strokeWidth / 2
        val rect = RectF(inset, inset, toTransform.width - inset, toTransform.height - inset)
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, radius, radius, imagePaint)
        // With no stroke, the image fills the bitmap to its edges.
        if (strokeWidth > 0) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = strokeColor
                this.strokeWidth = this@RoundedBorderTransformation.strokeWidth
            }
            canvas.drawRoundRect(rect, radius, radius, borderPaint)
        }
        return result
    }

    override fun equals(other: Any?): Boolean = other is RoundedBorderTransformation &&
        other.radius == radius && other.strokeWidth == strokeWidth && other.strokeColor == strokeColor

    override fun hashCode(): Int = "$ID$radius$strokeWidth$strokeColor".hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$radius$strokeWidth$strokeColor".toByteArray())
    }

    private companion object {
        const val ID = "com.briretia.core.utils.RoundedBorderTransformation"
    }
}
