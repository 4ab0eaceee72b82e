package com.briretia.commonbiz.mvvm.base

import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.briretia.core.analytics.PageInfo
import kotlin.math.abs

/**
 * Base of the app's screens: the window set-up hook, the page the screen reports to analytics,
 * and a swipe from the left edge that goes back.
 */
abstract class BaseActivity : AppCompatActivity() {

    private val swipeBackDetector by lazy { GestureDetector(this, SwipeBackListener()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (setupWindow(savedInstanceState)) {
            applyDefaultWindow()
        }
    }

    /**
     * Runs before the content is inflated. A screen that styles its window itself returns false;
     * true keeps the default: a white status bar with dark icons.
     */
    protected open fun setupWindow(savedInstanceState: Bundle?): Boolean = true

    /** False for screens that must not be left by swiping from the left edge. */
    protected open fun enableSwipeBack(): Boolean = true

    /** The page this screen is for analytics; null for screens that are not tracked. */
    open fun pageInfo(): PageInfo? = null

    protected fun applyDefaultWindow() {
        window.statusBarColor = Color.WHITE
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (enableSwipeBack() && swipeBackDetector.onTouchEvent(ev)) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /** A fling to the right that starts at the left edge and is mostly horizontal. */
    private inner class SwipeBackListener : GestureDetector.SimpleOnGestureListener() {
        private val edgeWidth = EDGE_WIDTH_DP * resources.displayMetrics.density

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val start = e1 ?: return false
            val dx = e2.x - start.x
            if (start.x > edgeWidth || dx <= 0 || abs(velocityX) < MIN_FLING_VELOCITY || abs(dx) < 2 * abs(e2.y - start.y)) {
                return false
            }
            onBackPressedDispatcher.onBackPressed()
            return true
        }
    }

    private companion object {
        const val EDGE_WIDTH_DP = 24
        const val MIN_FLING_VELOCITY = 1000f
    }
}
