/*
 * Detects horizontal swipes on a plain view and passes them to a listener. Every touch event goes
 * to a gesture detector built in init. Its onFling accepts a fling only when the horizontal travel
 * is larger than the vertical travel, is more than 200 pixels, and the vertical travel stays under
 * 300 pixels. It then calls onSwipeRight or onSwipeLeft based on the sign of the horizontal
 * travel.
 */
package com.briretia.paylater.moudle.guide.components

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import kotlin.math.abs

class FlingTouchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    /**
     * When no listener is set, accepted flings still return true, but nothing is notified.
     */
    private var flingListener: OnFlingListener? = null
    private lateinit var mDetector: GestureDetectorCompat

    private val minDistance = 200
    private val maxVerticalOffset = 300

    init {
        initGestureDetector(context)
    }

    private fun initGestureDetector(context: Context) {
        mDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                val distanceX = e2.x - e1.x
                val distanceY = e2.y - e1.y

                // For example, a fling from (100, 50) to (350, 120) gives distanceX 250 and
                // distanceY 70, so it passes. A fling of 150 pixels horizontally fails and returns
                // false.
                if (!(abs(distanceX) > abs(distanceY) && abs(distanceX) > minDistance
                        && abs(distanceY) < maxVerticalOffset)
                ) {
                    return false
                }

                if (distanceX > 0) {
                    // Right
                    flingListener?.onSwipeRight()
                } else {
                    // Left
                    flingListener?.onSwipeLeft()
                }

                return true
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            mDetector.onTouchEvent(it)
        }
        // The detector sees every event first; the down event is always claimed so the rest of the gesture arrives.
        return super.onTouchEvent(event) || event?.actionMasked == MotionEvent.ACTION_DOWN
    }

    fun setOnFlingListener(flingListener: OnFlingListener) {
        this.flingListener = flingListener
    }

    interface OnFlingListener {
        fun onSwipeRight()
        fun onSwipeLeft()
    }
}
