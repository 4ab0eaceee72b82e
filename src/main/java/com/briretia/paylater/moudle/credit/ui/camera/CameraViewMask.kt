/*
 * Draws a capture frame: a rectangle centred vertically and inset by maskHMargin on both sides,
 * outlined by thin edges, reinforced by thicker corner brackets, with a translucent dark overlay
 * over everything outside it. Height, margin and colour come from XML attributes in init and can
 * be changed later through setters that invalidate the view. onDraw recomputes every rectangle
 * from the current width and height on each pass. Nothing in the class changes overlayEnabled, so
 * the overlay is drawn on every pass.
 */
package com.briretia.paylater.moudle.credit.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.briretia.commonbiz.R
import com.briretia.core.utils.dp

class CameraViewMask @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {

    /**
     * Backing value for maskHeight; a negative value means the full view height and is resolved in
     * onDraw.
     */
    private var maskHeightValue: Float = dp(210).toFloat()

    /**
     * Mask的高度，垂直居中对齐
     */
    var maskHeight: Float
        get() = maskHeightValue
        set(value) {
            // init writes the backing field directly, so only later changes come through here and
            // schedule a redraw.
            maskHeightValue = value
            invalidate()
        }

    private var maskHMarginValue: Float = dp(15).toFloat()

    /**
     * Mask左右两边的水平间距
     */
    var maskHMargin: Float
        get() = maskHMarginValue
        set(value) {
            maskHMarginValue = value
            invalidate()
        }

    /**
     * Mask边框线的颜色
     */
    private var maskColor: Int = Color.WHITE

    /**
     * 是否显示Mask其他区域的透明遮罩
     */
    private var overlayEnabled: Boolean = true

    /**
     * One Paint is shared by every rectangle; its colour is set to maskColor at the start of each
     * draw, so the overlay colour set at the end never carries into the next pass.
     */
    private val paint = Paint()

    fun setMaskColor(@ColorInt color: Int) {
        maskColor = color
        invalidate()
    }

    init {
        // Each getter falls back to the current field value, so an attribute absent from XML keeps
        // the default declared above, which is already initialised because property initialisers
        // run before init.
        val array = context.obtainStyledAttributes(attrs, R.styleable.CameraViewMask, defStyleAttr, 0)

        maskHeightValue = array.getDimension(R.styleable.CameraViewMask_cvm_maskHeight, maskHeightValue)

        maskHMarginValue = array.getDimension(R.styleable.CameraViewMask_cvm_maskHMargin, maskHMarginValue)

        setMaskColor(array.getColor(R.styleable.CameraViewMask_cvm_maskColor, maskColor))
        // The TypedArray must not be read after recycle, so every read comes first.
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // draw mask
        val maskLineWidth = dp(1)
        paint.run {
            color = maskColor
            // Resolved here because height is only known after layout, and written back so the
            // getter and later draws see it; with height 800 and maskHeight -1 the frame fills the
            // view vertically with its top at 0.
            if (maskHeightValue < 0f) maskHeightValue = height.toFloat()
            // All edges share the top (height - maskHeight) / 2; with height 1000 and maskHeight
            // 210 the frame spans y 395 to 605. This is the left edge.
            canvas.drawRect(
                maskHMargin,
                (height - maskHeight) / 2f,
                maskHMargin + maskLineWidth,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
            // Top edge, spanning the width between the two margins.
            canvas.drawRect(
                maskHMargin,
                ((height - maskHeight) / 2f),
                width - maskHMargin,
                ((height - maskHeight) / 2f) + maskLineWidth,
                this
            )
            // Right edge, measured inward from width - maskHMargin.
            canvas.drawRect(
                width - maskHMargin - maskLineWidth,
                ((height - maskHeight) / 2f),
                width - maskHMargin,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
            // Bottom edge, drawn upward from the frame's bottom so it stays inside the rectangle.
            canvas.drawRect(
                maskHMargin,
                (height - maskHeight) / 2f + maskHeight - maskLineWidth,
                width - maskHMargin,
                (height - maskHeight) / 2f + maskHeight,
                this
            )

            // 绘制四个角
            val maskBorderWidth = dp(4)
            // Each corner is two arms, maskBorderLen long and maskBorderWidth thick, drawn inward
            // from the frame's outer boundary over the thin edges.
            val maskBorderLen = dp(32)
            // 左上
            canvas.drawRect(
                maskHMargin,
                ((height - maskHeight) / 2f),
                maskHMargin + maskBorderWidth,
                ((height - maskHeight)/ 2f) + maskBorderLen,
                this
            )
            // 左下
            canvas.drawRect(
                maskHMargin,
                (height - maskHeight) / 2f + maskHeight - maskBorderLen,
                maskHMargin + maskBorderWidth,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
            // Horizontal arm of the top-left corner.
            canvas.drawRect(
                maskHMargin,
                ((height - maskHeight)/ 2f),
                maskHMargin + maskBorderLen,
                ((height - maskHeight)/ 2f) + maskBorderWidth,
                this
            )
            // Horizontal arm of the top-right corner.
            canvas.drawRect(
                width - maskHMargin - maskBorderLen,
                ((height - maskHeight)/ 2f),
                width - maskHMargin,
                ((height - maskHeight)/ 2f) + maskBorderWidth,
                this
            )
            // 右上
            canvas.drawRect(
                width - maskHMargin - maskBorderWidth,
                ((height - maskHeight)/ 2f),
                width - maskHMargin,
                ((height - maskHeight)/ 2f) + maskBorderLen,
                this
            )
            // 右下
            canvas.drawRect(
                width - maskHMargin - maskBorderWidth,
                (height - maskHeight) / 2f + maskHeight - maskBorderLen,
                width - maskHMargin,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
            // Horizontal arm of the bottom-right corner.
            canvas.drawRect(
                width - maskHMargin - maskBorderLen,
                (height - maskHeight) / 2f + maskHeight - maskBorderWidth,
                width - maskHMargin,
                (height - maskHeight) / 2f + maskHeight,
                this
            )
            // Horizontal arm of the bottom-left corner.
            canvas.drawRect(
                maskHMargin,
                (height - maskHeight) / 2f + maskHeight - maskBorderWidth,
                maskHMargin + maskBorderLen,
                maskHeight + (height - maskHeight) / 2f,
                this
            )

            // draw mask overlay
            if(overlayEnabled) {
                // Black with alpha 0x99; the literal exceeds Int range, so it is a Long and needs
                // toInt(). The top and bottom bands span the full width, while the left and right
                // bands cover only the frame's height, so the four pieces tile the outside without
                // overlapping each other or the frame.
                color = 0x99000000.toInt()
                // 上
                canvas.drawRect(
                    0f,
                    0f,
                    width.toFloat(),
                    (height - maskHeight) / 2f,
                    this
                )
                // 下
                canvas.drawRect(
                    0f,
                    (height - maskHeight) / 2f + maskHeight,
                    width.toFloat(),
                    height.toFloat(),
                    this
                )
                // 左
                canvas.drawRect(
                    0f,
                    (height - maskHeight) / 2f,
                    maskHMargin,
                    (height - maskHeight) / 2f + maskHeight,
                    this
                )
                // 右
                canvas.drawRect(
                    width - maskHMargin,
                    (height - maskHeight) / 2f,
                    width.toFloat(),
                    (height - maskHeight) / 2f + maskHeight,
                    this
                )
            }
        }

    }
}
