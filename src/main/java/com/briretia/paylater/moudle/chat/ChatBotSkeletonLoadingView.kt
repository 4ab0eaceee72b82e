/*
 * Draws a loading placeholder: a vertical column of rounded light-grey blocks separated by fixed
 * gaps, wrapped in a shimmer layout that sweeps an alpha highlight across them. Every child is
 * built once in init, so block sizes and spacing never change for the view's lifetime. Sizes are
 * written in dp and converted to pixels with the screen density before they become layout params.
 */
package com.briretia.paylater.moudle.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout

/**
 * Shimmer placeholder built from rounded grey blocks stacked vertically.
 */
class ChatBotSkeletonLoadingView(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * The highlight sweep lasts one second, then pauses half a second before it repeats.
     */
    private val shimmerLayout = ShimmerFrameLayout(context).apply {
        setShimmer(
            Shimmer.AlphaHighlightBuilder()
                .setDuration(1000)
                .setRepeatDelay(500)
                .build()
        )
    }

    init {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(13), 0, 0)
        }

        content.addBlock(widthDp = 65, heightDp = 18)
        content.addSpacer(52 + 1)
        content.addBlock(widthDp = 100, heightDp = 100)
        content.addSpacer(24)
        content.addBlock(widthDp = 65, heightDp = 27)
        content.addSpacer(8)
        // addBlock passes MATCH_PARENT through unconverted, so this block spans the full width
        // minus 28dp on each side.
        content.addBlock(widthDp = ViewGroup.LayoutParams.MATCH_PARENT, heightDp = 17, horizontalMarginDp = 28)
        content.addSpacer(8)
        content.addBlock(widthDp = 221, heightDp = 17)

        shimmerLayout.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(shimmerLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun LinearLayout.addBlock(
        widthDp: Int,
        heightDp: Int,
        horizontalMarginDp: Int = 0,
    ) {
        val block = View(context).apply {
            // The blocks are purely decorative, so accessibility services skip them.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(4).toFloat()
                setColor(skeletonColor)
            }
        }
        // MATCH_PARENT is a negative constant and must bypass dp(): at density 3, dp(-1) gives (-3
        // + 0.5).toInt() = -2, which is WRAP_CONTENT.
        addView(
            block,
            LinearLayout.LayoutParams(
                if (widthDp == ViewGroup.LayoutParams.MATCH_PARENT) {
                    widthDp
                } else {
                    dp(widthDp)
                },
                dp(heightDp),
            ).apply {
                leftMargin = dp(horizontalMarginDp)
                rightMargin = dp(horizontalMarginDp)
            }
        )
    }

    /**
     * The 1px width does not matter; only the height adds vertical gap between blocks.
     */
    private fun LinearLayout.addSpacer(heightDp: Int) {
        addView(
            Space(context),
            LinearLayout.LayoutParams(1, dp(heightDp))
        )
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 13dp at density 2.625 is 34.125 +
     * 0.5, which becomes 34px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    private companion object {
        private val skeletonColor = Color.rgb(234, 234, 234)
    }
}
