/*
 * Stand-in for the step-bar library's CustomProgressBar (com.aac.step_bar_library, not served by
 * any registry): a row of [totalCount] rounded segments, the ones before the current step drawn in
 * the progress colour, the current step filled by its fraction, the rest in the secondary colour.
 */
package com.aac.step_bar_library

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CustomProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var cornerRadius = 0f
    private var itemGap = 0f
    private var itemHeight = 0f
    private var progressColor = 0
    private var secondaryProgressColor = 0

    var totalCount = 0
        private set

    /** The current step's index and how much of it is done (0..1). */
    var progress: Pair<Int, Float> = 0 to 0f
        private set

    fun setCornerRadius(radius: Int) { cornerRadius = radius.toFloat(); invalidate() }

    fun setItemGap(gap: Float) { itemGap = gap; invalidate() }

    fun setItemHeight(height: Float) { itemHeight = height; requestLayout() }

    fun setProgressColor(color: Int) { progressColor = color; invalidate() }

    fun setSecondaryProgressColor(color: Int) { secondaryProgressColor = color; invalidate() }

    fun setTotalCount(count: Int) { totalCount = count; invalidate() }

    fun setProgress(progress: Pair<Int, Float>) { this.progress = progress; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (itemHeight + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (totalCount <= 0) return
        val width = (this.width - paddingLeft - paddingRight - itemGap * (totalCount - 1)) / totalCount
        val top = paddingTop.toFloat()
        for (i in 0 until totalCount) {
            val left = paddingLeft + i * (width + itemGap)
            paint.color = secondaryProgressColor
            canvas.drawRoundRect(RectF(left, top, left + width, top + itemHeight), cornerRadius, cornerRadius, paint)
            val done = when {
                i < progress.first -> 1f
                i == progress.first -> progress.second.coerceIn(0f, 1f)
                else -> 0f
            }
            if (done > 0f) {
                paint.color = progressColor
                canvas.drawRoundRect(RectF(left, top, left + width * done, top + itemHeight), cornerRadius, cornerRadius, paint)
            }
        }
    }
}
