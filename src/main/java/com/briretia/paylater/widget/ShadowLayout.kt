/*
 * A FrameLayout that paints its own background. It draws a blurred shadow rectangle first, then a
 * filled rectangle with an optional stroke on top, both optionally rounded. Init reads the
 * attributes into paints and derives four insets from blurRadius and the offsets. The overridden
 * setPadding adds those insets to every padding request, and the fill is placed using the same
 * insets. Attributes are read only at construction.
 */
package com.briretia.paylater.widget

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.briretia.commonbiz.R
import kotlin.math.abs

/**
 * Draws a blurred outer shadow behind a filled, optionally stroked, rectangle.
 * Extra padding is added so that the children stay clear of the shadow.
 */
class ShadowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val shadowBounds = RectF()
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var xOffset = 0f
    private var yOffset = 0f
    private var blurRadius = 0f
    private var strokeWidth = 0f
    private var cornerRadius = 0f
    private var bgColor = 0
    private var strokeColor = 0
    private var shadowColor = 0

    private var leftInset = 0f
    private var topInset = 0f
    private var rightInset = 0f
    private var bottomInset = 0f

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.ShadowLayout)
            // abs makes negative offsets act like positive ones, so the shadow only ever shifts
            // right or down.
            xOffset = abs(a.getDimension(R.styleable.ShadowLayout_xOffset, 0f))
            yOffset = abs(a.getDimension(R.styleable.ShadowLayout_yOffset, 0f))
            blurRadius = abs(a.getDimension(R.styleable.ShadowLayout_blurRadius, 0f))
            strokeWidth = abs(a.getDimension(R.styleable.ShadowLayout_strokeWidth, 0f))
            cornerRadius = abs(a.getDimension(R.styleable.ShadowLayout_radius, 0f))
            bgColor = a.getColor(R.styleable.ShadowLayout_bgColor, Color.WHITE)
            strokeColor = a.getColor(R.styleable.ShadowLayout_strokeColor, Color.TRANSPARENT)
            shadowColor = a.getColor(R.styleable.ShadowLayout_shadowColor, Color.TRANSPARENT)
            a.recycle()
        }

        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
        // BlurMaskFilter is not applied on hardware-accelerated canvases, so this view renders in
        // software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)

        shadowPaint.color = shadowColor
        shadowPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER)

        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth

        fillPaint.color = bgColor
        fillPaint.style = Paint.Style.FILL

        // For example, blurRadius 8 and xOffset 4 give rightInset 12 and leftInset 0. With no x
        // offset, both sides get 8.
        if (xOffset > 0) {
            rightInset = blurRadius + xOffset
        } else {
            leftInset = blurRadius
            rightInset = leftInset
        }

        if (yOffset > 0) {
            bottomInset = blurRadius + yOffset
        } else {
            topInset = blurRadius
            bottomInset = topInset
        }

        // Re-applies the XML padding through the override, so the insets are added once on top of
        // it.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        drawShadow(canvas)
        drawFillAndStroke(canvas)
    }

    /**
     * Every call adds the insets again to the values given, so callers pass padding without them.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(
            left + leftInset.toInt(),
            top + topInset.toInt(),
            right + rightInset.toInt(),
            bottom + bottomInset.toInt()
        )
    }

    private fun drawShadow(canvas: Canvas?) {
        // w, h, y offset and blur radius
        val right = if (xOffset > 0) measuredWidth - xOffset else measuredWidth.toFloat()
        val bottom = if (yOffset > 0) measuredHeight - yOffset else measuredHeight.toFloat()
        // With yOffset 0, blur 8 and height 60, the shadow rect spans 8..52, and the OUTER blur
        // spreads outward from it toward 0..60.
        shadowBounds.set(blurRadius, blurRadius, right - blurRadius, bottom - blurRadius)

        if (cornerRadius > 0) {
            canvas?.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, shadowPaint)
        } else {
            canvas?.drawRect(shadowBounds, shadowPaint)
        }
    }

    private fun drawFillAndStroke(canvas: Canvas?) {
        // shadowBounds is reused for the fill. With no offsets, the fill matches the shadow rect,
        // so the blur shows only around it.
        shadowBounds.set(
            leftInset,
            topInset,
            measuredWidth - rightInset,
            measuredHeight - bottomInset
        )

        if (cornerRadius > 0) {
            canvas?.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, fillPaint)
        } else {
            canvas?.drawRect(shadowBounds, fillPaint)
        }

        if (strokeWidth > 0) {
            if (cornerRadius > 0) {
                canvas?.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, strokePaint)
            } else {
                canvas?.drawRect(shadowBounds, strokePaint)
            }
        }
    }
}
