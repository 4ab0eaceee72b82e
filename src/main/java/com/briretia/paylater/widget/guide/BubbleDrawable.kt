/*
 * Draws a rounded speech bubble with an optional arrow on one side, filled and optionally stroked.
 * Each draw call turns the current bounds into a Path through appendBubblePath, which picks one of
 * four arrow tracers or a plain rounded rectangle by direction. The same tracers build both the
 * inset stroke path and the full-bounds fill path. Property setters update the paints and call
 * invalidateSelf so the host redraws. The intrinsic size adds the arrow depth to the axis the
 * arrow points along.
 */
package com.briretia.paylater.widget.guide

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class BubbleDrawable : Drawable() {

    /**
     * NONE draws a plain rounded rectangle; every other value names the side of the bounds that
     * the arrow tip touches.
     */
    enum class ArrowDirection { TOP, BOTTOM, LEFT, RIGHT, NONE }

    /**
     * Fill and stroke use separate paints, so setAlpha changes both while setColorFilter reaches
     * only the fill. Their colors and width are kept in step by the fillColor, strokeColor and
     * strokeWidth setters.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        style = Paint.Style.STROKE
        strokeWidth = 0f
    }

    /**
     * Reused by drawFill and reset before each draw, so the fill does not allocate a new Path per
     * frame.
     */
    private val path = Path()

    // Bubble配置
    var cornerRadius = 12f
        set(value) {
            // Also the offset each quadTo uses to round a body corner. It should stay at most half
            // the body's shorter side, or the straight edges run backwards and the corner curves
            // cross.
            field = value
            invalidateSelf()
        }

    var direction = ArrowDirection.BOTTOM
        set(value) {
            // Changing the side also changes getIntrinsicWidth and getIntrinsicHeight, because the
            // arrow depth is added on the axis it points along.
            field = value
            invalidateSelf()
        }

    // 箭头配置
    var arrowWidth = 24f
        /**
         * Width and height change only together, through setArrowSize, which invalidates once for
         * both.
         */
        private set

    /**
     * The depth the arrow takes out of the bounds; the body shrinks by this much on the arrow
     * side.
     */
    var arrowHeight = 12f
        private set

    var arrowCornerRadius = 4f
        set(value) {
            // Rounds the arrow tip. Both arrow sides stop arrowCornerRadius short of the tip on
            // each axis, and a quadTo with the tip as its control point joins them; 0 gives a
            // sharp point.
            field = value
            invalidateSelf()
        }

    // 箭头偏移（相对于Bubble中心）
    var arrowOffset = 0f
        set(value) {
            // Shifts the arrow from the centre of the whole bounds: along x for TOP and BOTTOM,
            // along y for LEFT and RIGHT, with positive moving right or down. Nothing clamps it,
            // so keep |arrowOffset| + arrowWidth/2 within the straight part of the body edge.
            field = value
            invalidateSelf()
        }

    // 颜色配置
    var fillColor = Color.WHITE
        set(value) {
            field = value
            fillPaint.color = value
            invalidateSelf()
        }

    var strokeWidth = 0f
        set(value) {
            field = value
            // Besides the paint, draw reads this to decide whether to stroke, drawStroke uses it
            // to inset the outline, and the intrinsic size adds it twice.
            strokePaint.strokeWidth = value
            invalidateSelf()
        }

    var strokeColor = Color.TRANSPARENT
        set(value) {
            field = value
            strokePaint.color = value
            invalidateSelf()
        }

    fun setArrowSize(width: Float, height: Float) {
        arrowWidth = width
        arrowHeight = height
        invalidateSelf()
    }

    fun setStroke(width: Float, color: Int) {
        // Goes through both setters, so both paint fields are updated and invalidateSelf runs
        // twice.
        strokeWidth = width
        strokeColor = color
    }

    /**
     * Only the stroke path goes through here; drawFill calls appendBubblePath directly and gets
     * the same shape.
     */
    private fun buildPath(path: Path, rect: Rect) {
        appendBubblePath(path, rect)
    }

    // (Set bottom arrow direction path)
    private fun appendBottomArrow(path: Path, left: Float, top: Float, right: Float, bottom: Float) {
        val localTop = top
        // Worked example with bounds 0,0,200,132 and default sizes: bodyBottom is 120 and centerX
        // is 100 + arrowOffset. The arrow base runs from x 112 back to 88, and the tip is rounded
        // from (104,128) through control (100,132) to (96,128).
        val bodyBottom = bottom - arrowHeight
        val centerX = (right - left) / 2 + left + arrowOffset
        val halfArrowW = arrowWidth / 2

        // Starts just right of the top-left corner. Each quadTo uses the rectangle corner as its
        // control point, which rounds that corner by cornerRadius.
        path.moveTo(left + cornerRadius, localTop)
        path.lineTo(right - cornerRadius, localTop)
        path.quadTo(right, localTop, right, localTop + cornerRadius)
        path.lineTo(right, bodyBottom - cornerRadius)
        path.quadTo(right, bodyBottom, right - cornerRadius, bodyBottom)
        // Leaves the body's bottom edge at the arrow base and heads down to the rounded tip on the
        // bottom bound.
        path.lineTo(centerX + halfArrowW, bodyBottom)
        path.lineTo(centerX + arrowCornerRadius, bottom - arrowCornerRadius)
        path.quadTo(centerX, bottom, centerX - arrowCornerRadius, bottom - arrowCornerRadius)
        path.lineTo(centerX - halfArrowW, bodyBottom)
        path.lineTo(left + cornerRadius, bodyBottom)
        path.quadTo(left, bodyBottom, left, bodyBottom - cornerRadius)
        path.lineTo(left, localTop + cornerRadius)
        path.quadTo(left, localTop, left + cornerRadius, localTop)
    }

    // (Set left arrow direction path)
    private fun appendLeftArrow(path: Path, left: Float, top: Float, right: Float, bottom: Float) {
        // The body's left edge moves in to bodyLeft, while the tip stays on the left bound.
        val bodyLeft = left + arrowHeight
        // Centred on the full height. For example, top 0, bottom 120 and offset 0 give centerY 60,
        // with the arrow base spanning y 48 to 72 at the default arrowWidth.
        val centerY = (bottom - top) / 2 + top + arrowOffset
        val halfArrowW = arrowWidth / 2

        path.moveTo(right - cornerRadius, top)
        path.lineTo(bodyLeft + cornerRadius, top)
        path.quadTo(bodyLeft, top, bodyLeft, top + cornerRadius)
        path.lineTo(bodyLeft, centerY - halfArrowW)
        path.lineTo(left + arrowCornerRadius, centerY - arrowCornerRadius)
        path.quadTo(left, centerY, left + arrowCornerRadius, centerY + arrowCornerRadius)
        path.lineTo(bodyLeft, centerY + halfArrowW)
        path.lineTo(bodyLeft, bottom - cornerRadius)
        path.quadTo(bodyLeft, bottom, bodyLeft + cornerRadius, bottom)
        path.lineTo(right - cornerRadius, bottom)
        path.quadTo(right, bottom, right, bottom - cornerRadius)
        path.lineTo(right, top + cornerRadius)
        path.quadTo(right, top, right - cornerRadius, top)
    }

    // (Set right arrow direction path)
    private fun appendRightArrow(path: Path, left: Float, top: Float, right: Float, bottom: Float) {
        // Mirror of the left tracer: the body ends at bodyRight and the tip touches the right
        // bound at centerY.
        val bodyRight = right - arrowHeight
        val centerY = (bottom - top) / 2 + top + arrowOffset
        val halfArrowW = arrowWidth / 2

        path.moveTo(left + cornerRadius, top)
        path.lineTo(bodyRight - cornerRadius, top)
        path.quadTo(bodyRight, top, bodyRight, top + cornerRadius)
        path.lineTo(bodyRight, centerY - halfArrowW)
        // Runs from the upper base corner toward the tip, stopping arrowCornerRadius short in x
        // and in y so the quadTo can round it.
        path.lineTo(right - arrowCornerRadius, centerY - arrowCornerRadius)
        path.quadTo(right, centerY, right - arrowCornerRadius, centerY + arrowCornerRadius)
        path.lineTo(bodyRight, centerY + halfArrowW)
        path.lineTo(bodyRight, bottom - cornerRadius)
        path.quadTo(bodyRight, bottom, bodyRight - cornerRadius, bottom)
        path.lineTo(left + cornerRadius, bottom)
        path.quadTo(left, bottom, left, bottom - cornerRadius)
        path.lineTo(left, top + cornerRadius)
        path.quadTo(left, top, left + cornerRadius, top)
    }

    // (Set top arrow direction path)
    private fun appendTopArrow(path: Path, left: Float, top: Float, right: Float, bottom: Float) {
        // Mirror of the bottom tracer: the body starts arrowHeight below top, and the tip touches
        // top.
        val bodyTop = top + arrowHeight
        val centerX = (right - left) / 2 + left + arrowOffset
        val halfArrowW = arrowWidth / 2

        path.moveTo(left + cornerRadius, bottom)
        path.lineTo(right - cornerRadius, bottom)
        path.quadTo(right, bottom, right, bottom - cornerRadius)
        path.lineTo(right, bodyTop + cornerRadius)
        path.quadTo(right, bodyTop, right - cornerRadius, bodyTop)
        path.lineTo(centerX + halfArrowW, bodyTop)
        path.lineTo(centerX + arrowCornerRadius, top + arrowCornerRadius)
        path.quadTo(centerX, top, centerX - arrowCornerRadius, top + arrowCornerRadius)
        path.lineTo(centerX - halfArrowW, bodyTop)
        path.lineTo(left + cornerRadius, bodyTop)
        path.quadTo(left, bodyTop, left, bodyTop + cornerRadius)
        path.lineTo(left, bottom - cornerRadius)
        path.quadTo(left, bottom, left + cornerRadius, bottom)
    }

    private fun appendBubblePath(path: Path, rect: Rect) {
        // The integer bounds are widened to Float once, so the tracers can place the arrow at
        // fractional positions such as half of arrowWidth.
        val left = rect.left.toFloat()
        val top = rect.top.toFloat()
        val right = rect.right.toFloat()
        val bottom = rect.bottom.toFloat()

        when (direction) {
            ArrowDirection.BOTTOM -> appendBottomArrow(path, left, top, right, bottom)
            ArrowDirection.TOP -> appendTopArrow(path, left, top, right, bottom)
            ArrowDirection.RIGHT -> appendRightArrow(path, left, top, right, bottom)
            ArrowDirection.LEFT -> appendLeftArrow(path, left, top, right, bottom)
            // NONE ignores arrowWidth, arrowHeight, arrowCornerRadius and arrowOffset.
            ArrowDirection.NONE -> path.addRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, Path.Direction.CW)
        }
    }

    private fun drawStroke(canvas: Canvas, rect: Rect) {
        // Insets by half the stroke width because a stroke is centred on its path, which puts the
        // stroke's outer edge on the bounds. toInt truncates, so a strokeWidth of 3 with left 0
        // gives an inset of 1, not 1.5.
        val strokeBounds = Rect(
            (rect.left + strokeWidth / 2).toInt(),
            (rect.top + strokeWidth / 2).toInt(),
            (rect.right - strokeWidth / 2).toInt(),
            (rect.bottom - strokeWidth / 2).toInt()
        )
        // Builds a fresh Path on each call, so the shared fill path is left untouched.
        val strokePath = Path().also { buildPath(it, strokeBounds) }
        canvas.drawPath(strokePath, strokePaint)
    }

    private fun drawFill(canvas: Canvas, rect: Rect) {
        // appendBubblePath only appends, so without this reset each frame would add another
        // outline on top of the last.
        path.reset()
        appendBubblePath(path, rect)
        canvas.drawPath(path, fillPaint)
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Empty bounds, meaning zero or negative width or height, draw nothing.
        if (bounds.isEmpty) return

        // 绘制填充
        drawFill(canvas, bounds)

        // 绘制描边（如果有）
        if (strokeWidth > 0 && strokeColor != Color.TRANSPARENT) {
            // Strokes only when the width is positive and the color is not transparent. The stroke
            // is drawn over the fill, which covers the full bounds.
            drawStroke(canvas, bounds)
        }
    }

    override fun setAlpha(alpha: Int) {
        // A later fillColor or strokeColor assignment overrides this, since setting a paint color
        // replaces its alpha as well.
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always reported as translucent, because the area outside the rounded corners and beside the
     * arrow is left undrawn.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int {
        val arrowExtra = when (direction) {
            ArrowDirection.LEFT, ArrowDirection.RIGHT -> arrowHeight
            else -> 0f
        }
        // A fixed 200 px base, plus the arrow depth for side arrows and the stroke width on both
        // sides. Defaults with direction RIGHT give 200 + 12 = 212.
        return (200 + arrowExtra).toInt() + (strokeWidth * 2).toInt()
    }

    override fun getIntrinsicHeight(): Int {
        val arrowExtra = when (direction) {
            ArrowDirection.TOP, ArrowDirection.BOTTOM -> arrowHeight
            else -> 0f
        }
        // Uses the same scheme with a 120 px base. The default BOTTOM gives 120 + 12 = 132, and a
        // strokeWidth of 1.5 adds (3f).toInt() = 3.
        return (120 + arrowExtra).toInt() + (strokeWidth * 2).toInt()
    }
}
