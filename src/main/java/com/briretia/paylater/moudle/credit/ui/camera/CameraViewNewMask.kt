/*
 * Draws a white surround with a transparent rounded window, then a centred frame of thin edges and
 * corner brackets on top. init reads height, margin and colour from the CameraViewMask attributes
 * and switches the view to a software layer. Each onDraw paints a rounded rectangle inset by
 * padding, fills the whole view with SRC_OUT so the rounded area is cleared and only the surround
 * stays opaque, then resets the transfer mode and draws the frame. The height, margin and colour
 * setters invalidate, so a change shows on the next draw.
 */
package com.briretia.paylater.moudle.credit.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View
import com.briretia.commonbiz.R
import com.briretia.core.utils.dp
import com.briretia.core.utils.dpToPx

class CameraViewNewMask @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet?,
                                               defStyleAttr: Int = 0
): View(context, attrs, defStyleAttr) {

    /**
     * A negative value stands for the full view height and is resolved in onDraw.
     */
    private var maskHeightValue: Float = dp(210).toFloat()

    /**
     * Mask的高度，垂直居中对齐
     */
    var maskHeight: Float
        get() = maskHeightValue
        set(value) {
            // init bypasses this redraw by writing maskHeightValue directly.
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
    var maskColor: Int = Color.WHITE
        set(value) {
            // init assigns through this setter too, so construction also calls invalidate.
            field = value
            invalidate()
        }

    /**
     * Anti-aliasing smooths the rounded corners; the Paint is reused for every step, so its colour
     * and xfermode are reassigned each time.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Inset of the rounded window from each view edge; it is independent of maskHMargin and
     * maskHeight, so the window and the frame are sized separately.
     */
    private val padding = dpToPx(15)
    private val cornerRadius = dpToPx(10)
    /**
     * Parses to the same opaque white as Color.WHITE.
     */
    private val backgroundColor = Color.parseColor("#ffffff")

    private val srcOutMode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

    init {
        // Shares the CameraViewMask styleable; absent attributes keep the defaults passed as
        // fallbacks.
        val array =
            context.obtainStyledAttributes(attrs, R.styleable.CameraViewMask, defStyleAttr, 0)

        maskHeightValue = array.getDimension(R.styleable.CameraViewMask_cvm_maskHeight, maskHeightValue)

        maskHMarginValue = array.getDimension(R.styleable.CameraViewMask_cvm_maskHMargin, maskHMarginValue)

        maskColor = array.getColor(R.styleable.CameraViewMask_cvm_maskColor, maskColor)
        // The software layer set next gives the view its own bitmap, which the SRC_OUT step in
        // onDraw composites against.
        array.recycle()
        // 使用软件层绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.WHITE
        //画白色的背景
        canvas.drawRoundRect(
            padding.toFloat(),
            padding.toFloat(),
            (width - padding).toFloat(),
            (height - padding).toFloat(),
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            paint
        )
        //将除了白色背景以外的区域使用backgroundColor填充
        paint.color = backgroundColor
        paint.xfermode = srcOutMode

        // SRC_OUT writes src times (1 - dst alpha): inside the rounded rectangle just drawn, the
        // destination is opaque, so those pixels become transparent, while outside it
        // backgroundColor is written. The result is an opaque surround around a see-through
        // rounded window.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Restores normal blending; with SRC_OUT still set, the frame lines would clear any opaque
        // pixels they cover instead of drawing over them.
        paint.xfermode = null

        // draw mask
        val maskLineWidth = dp(1)
        paint.run {
            color = maskColor
            // Resolved only now because height is known after layout, and written back so later
            // draws and the getter see it.
            if (maskHeightValue < 0f) maskHeightValue = height.toFloat()
            // The frame top is (height - maskHeight) / 2; with height 1000 and maskHeight 210 it
            // spans y 395 to 605. The edges are drawn left, top, right, then bottom.
            canvas.drawRect(
                maskHMargin,
                (height - maskHeight) / 2f,
                maskHMargin + maskLineWidth,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
            canvas.drawRect(
                maskHMargin,
                ((height - maskHeight) / 2f),
                width - maskHMargin,
                ((height - maskHeight) / 2f) + maskLineWidth,
                this
            )
            canvas.drawRect(
                width - maskHMargin - maskLineWidth,
                ((height - maskHeight) / 2f),
                width - maskHMargin,
                maskHeight + (height - maskHeight) / 2f,
                this
            )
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
            // from the frame's outer boundary.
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

        }

    }

}
