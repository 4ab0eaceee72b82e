/*
 * A custom-drawn toggle: a rounded track whose colour blends between the off and on colours, with
 * a thumb drawable that slides across it. A single progress value from 0 to 1 drives both.
 * updateChecked either sets it directly or has animateToChecked animate it over 200ms. checked
 * itself flips at once, and the listener fires then, before any animation ends. When closeable is
 * false, a checked switch ignores taps that would turn it off and draws at reduced opacity.
 */
package com.briretia.paylater.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.briretia.commonbiz.R

class AtomeSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(atomeSwitch: AtomeSwitch, checked: Boolean)
    }

    var onCheckedChangeListener: OnCheckedChangeListener? = null

    private val width = dpToPx(40f)
    private val height = dpToPx(24f)
    private val thumbPadding = dpToPx(2.4f)
    private val thumbSize = dpToPx(19.2f)
    /**
     * Thumb slide distance: 40 − 2×2.4 − 19.2 = 16dp, the gap between the thumb's two resting
     * positions.
     */
    private val thumbTravel = width - thumbPadding * 2 - thumbSize

    private var trackOnColor = ContextCompat.getColor(context, R.color.green)
    private var trackOffColor = ContextCompat.getColor(context, R.color.color_cfd2e3)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRect = RectF()
    private val thumbOnDrawable: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_atome_switch_on)!!.mutate()
    private val thumbOffDrawable: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_atome_switch_off)!!.mutate()
    private val argbEvaluator = ArgbEvaluator()

    /**
     * When false, a tap can turn the switch on but not off. setChecked and isChecked still change
     * it either way.
     */
    private var closeable = true
    private var checked = false
    /**
     * 0 draws fully off and 1 fully on. Values in between come only from the animator.
     */
    private var progress = 0f
    private var animator: ValueAnimator? = null

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AtomeSwitch, defStyleAttr, 0)
            checked = typedArray.getBoolean(R.styleable.AtomeSwitch_asw_checked, false)
            trackOnColor = typedArray.getColor(R.styleable.AtomeSwitch_asw_trackOnColor, trackOnColor)
            trackOffColor = typedArray.getColor(R.styleable.AtomeSwitch_asw_trackOffColor, trackOffColor)
            closeable = typedArray.getBoolean(R.styleable.AtomeSwitch_asw_closeable, true)
            // isEnabled is set only when the attribute is present; otherwise the View's own
            // default is kept.
            if (typedArray.hasValue(R.styleable.AtomeSwitch_asw_enabled)) {
                isEnabled = typedArray.getBoolean(R.styleable.AtomeSwitch_asw_enabled, true)
            }
            typedArray.recycle()
        }
        // The initial state is applied without animation and without calling the listener, since
        // checked is assigned directly.
        progress = if (checked) 1f else 0f
        isClickable = true
        isFocusable = true
    }

    var isChecked: Boolean
        get() = checked
        set(value) {
            // Animates only once laid out. Before the first layout, the switch jumps straight to
            // its end state.
            updateChecked(value, isLaidOut)
        }

    fun setChecked(value: Boolean, animate: Boolean) {
        updateChecked(value, animate)
    }

    fun toggle() {
        updateChecked(!checked, isLaidOut)
    }

    fun setCloseable(closeable: Boolean) {
        if (this.closeable == closeable) return
        this.closeable = closeable
        invalidate()
    }

    override fun performClick(): Boolean {
        // super.performClick runs first, so click listeners see the old checked state before
        // toggle changes it.
        if (closeable || !checked) {
            val handled = super.performClick()
            toggle()
            return handled
        }
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 40×24dp plus padding, and resolveSize lets an EXACTLY or AT_MOST spec override
        // it.
        val measuredWidth = resolveSize(width.toInt() + paddingLeft + paddingRight, widthMeasureSpec)
        val measuredHeight = resolveSize(height.toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A locked, checked switch is drawn into an offscreen layer at alpha 77 of 255, about 30%
        // opacity.
        val useLayer = !closeable && checked
        // Center the track inside the view's content area
        val trackLeft = paddingLeft.toFloat() + ((getWidth() - paddingLeft - paddingRight - width) / 2f)
        // getWidth() and getHeight() are called explicitly because the width and height fields
        // hold the track size, not the view size.
        val trackTop = paddingTop.toFloat() + ((getHeight() - paddingTop - paddingBottom - height) / 2f)
        trackRect.set(trackLeft, trackTop, trackLeft + width, trackTop + height)

        val layerSaveCount = if (useLayer) {
            canvas.saveLayerAlpha(trackRect, 77)
        } else {
            -1
        }

        // Track colour: at progress 0.5 it is the ARGB midpoint of trackOffColor and trackOnColor.
        paint.color = argbEvaluator.evaluate(progress, trackOffColor, trackOnColor) as Int
        paint.alpha = 255
        canvas.drawRoundRect(trackRect, height / 2f, height / 2f, paint)

        // For example, progress 0.5 puts the thumb 2.4 + 8 = 10.4dp from the track's left edge.
        val thumbLeft = trackLeft + thumbPadding + thumbTravel * progress
        val thumbTop = trackTop + thumbPadding
        val thumbRight = thumbLeft + thumbSize
        val thumbBottom = thumbTop + thumbSize
        // The drawable follows checked, not progress, so it swaps at the start of an animation.
        val thumbDrawable = if (checked) thumbOnDrawable else thumbOffDrawable
        thumbDrawable.setBounds(thumbLeft.toInt(), thumbTop.toInt(), thumbRight.toInt(), thumbBottom.toInt())
        thumbDrawable.draw(canvas)

        if (layerSaveCount != -1) {
            canvas.restoreToCount(layerSaveCount)
        }
    }

    private fun updateChecked(value: Boolean, animate: Boolean) {
        if (checked != value) {
            checked = value
            if (animate) {
                animateToChecked(value)
            } else {
                animator?.cancel()
                progress = if (value) 1f else 0f
                invalidate()
            }
            // Called only on a real change, and before any animation completes.
            onCheckedChangeListener?.onCheckedChanged(this, checked)
        }
    }

    private fun animateToChecked(value: Boolean) {
        // Cancelling and restarting from the current progress lets a reversal mid-animation, say
        // at 0.6, run 0.6→0 without a jump.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(progress, if (value) 1f else 0f).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }.also { it.start() }
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    private companion object {
    }
}
