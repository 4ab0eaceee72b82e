/*
 * Each tick of a ValueAnimator runs a fraction from 0 to 1 over SCROLL_DURATION_MS, repeating
 * forever, and scrollTo rebuilds the image matrix from it. startScrolling and stopScrolling share
 * the one animator field, and detaching from the window stops it.
 */
package com.briretia.paylater.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that slides sideways without end while scrolling is on: its drawable, scaled to the
 * view's height, moves left until its right edge meets the view's, then starts again.
 */
class ScrollingImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private var animator: ValueAnimator? = null

    init {
        // MATRIX makes the view draw through imageMatrix, which scrollTo replaces on every tick.
        scaleType = ScaleType.MATRIX
    }

    fun startScrolling() {
        // A start while already running keeps the existing animator, so repeated calls are
        // harmless.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SCROLL_DURATION_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { scrollTo(it.animatedValue as Float) }
            start()
        }
    }

    fun stopScrolling() {
        animator?.cancel()
        animator = null
    }

    private fun scrollTo(fraction: Float) {
        val image = drawable ?: return
        if (image.intrinsicHeight <= 0 || height == 0) return
        val scale = height.toFloat() / image.intrinsicHeight
        // Example: a 100x50 drawable in a 300x200 view gives scale 4, so it draws 400 wide with
        // travel 100, and fraction 0.5 shifts it 50 left. A drawable no wider than the view gets
        // travel 0 and stays still.
        val travel = (image.intrinsicWidth * scale - width).coerceAtLeast(0f)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-travel * fraction, 0f)
        }
    }

    override fun onDetachedFromWindow() {
        stopScrolling()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SCROLL_DURATION_MS = 20_000L
    }
}
