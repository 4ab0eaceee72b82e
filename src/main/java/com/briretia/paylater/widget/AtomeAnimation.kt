/*
 * A white FrameLayout that holds a centred 72dp Lottie view and loops a raw animation resource
 * while the layout is attached and shown. loadAnimation starts loading lazily. It is triggered by
 * the attach callback, by edit-mode init and by setAnimationRes. The loadingAnimation flag blocks
 * a second load until the loaded or failure listener clears it. updateAnimationState is the one
 * place that decides whether to play or pause, and every attach and visibility callback goes
 * through it. Detaching releases the animation, so each reattach loads it again.
 */
package com.briretia.paylater.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RawRes
import com.airbnb.lottie.LottieAnimationView
import com.briretia.commonbiz.R
import com.briretia.core.utils.DimensionUtils

class AtomeAnimation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Never 0: both init and setAnimationRes map a 0 id to defaultAnimRes.
     */
    private var animationRes = defaultAnimRes
    /**
     * True from setAnimation until the composition finishes loading or fails. While it is set,
     * loadAnimation does not start a second load.
     */
    private var loadingAnimation = false
    private lateinit var lottieView: LottieAnimationView

    init {
        setBackgroundColor(Color.WHITE)
        val lottieSize = DimensionUtils.dpToPx(72)
        lottieView = LottieAnimationView(context).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            setFailureListener {
                loadingAnimation = false
            }
            // Loading finishes asynchronously, so play or pause is decided here once the
            // composition exists. If the view is detached by then, the next attach makes that
            // decision instead.
            addLottieOnCompositionLoadedListener {
                loadingAnimation = false
                if (isAttachedToWindow) {
                    updateAnimationState()
                }
            }
        }
        addView(
            lottieView,
            LayoutParams(lottieSize, lottieSize).apply {
                gravity = Gravity.CENTER
            }
        )

        val a = context.obtainStyledAttributes(attrs, R.styleable.AtomeAnimation)
        val rawRes = a.getResourceId(R.styleable.AtomeAnimation_lottie_rawRes, 0)
        a.recycle()

        // A missing or 0 attribute falls back to the default animation.
        animationRes = rawRes.takeIf { it != 0 } ?: defaultAnimRes
        // In edit mode the animation loads at construction instead of waiting for attach.
        if (isInEditMode) {
            loadAnimation()
        }
    }

    private fun loadAnimation() {
        if (!hasComposition() && !loadingAnimation && animationRes != 0) {
            loadingAnimation = true
            lottieView.setAnimation(animationRes)
        }
    }

    private fun hasComposition(): Boolean {
        // The isInitialized check keeps this callable before init has assigned lottieView.
        return ::lottieView.isInitialized && lottieView.composition != null
    }

    private fun pauseAnimation() {
        if (hasComposition() && lottieView.isAnimating) {
            lottieView.pauseAnimation()
        }
    }

    private fun playAnimation() {
        // Without a composition, playing is deferred. loadAnimation starts the load, and the
        // loaded listener later calls back into updateAnimationState.
        if (!hasComposition()) {
            loadAnimation()
            return
        }
        if (!lottieView.isAnimating) {
            lottieView.playAnimation()
        }
    }

    private fun releaseAnimation() {
        // Clearing the flag lets a later loadAnimation start a fresh load, even if one was still
        // pending.
        loadingAnimation = false
        if (hasComposition()) {
            lottieView.cancelAnimation()
        }
        lottieView.setImageDrawable(null)
    }

    private fun updateAnimationState() {
        // Only attached views animate. isShown also needs this view and every ancestor to be
        // VISIBLE.
        if (!isAttachedToWindow) {
            return
        }
        if (isShown) {
            playAnimation()
        } else {
            pauseAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadAnimation()
        updateAnimationState()
    }

    override fun onDetachedFromWindow() {
        releaseAnimation()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // The guard covers callbacks made before init has assigned lottieView.
        if (::lottieView.isInitialized && isAttachedToWindow) {
            updateAnimationState()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (::lottieView.isInitialized && isAttachedToWindow) {
            updateAnimationState()
        }
    }

    fun setAnimationRes(@RawRes animRes: Int) {
        val nextAnimRes = animRes.takeIf { it != 0 } ?: defaultAnimRes
        // The same resource with a loaded composition is a no-op. If it has not loaded yet, the
        // code falls through so the load gets started.
        if (animationRes == nextAnimRes && hasComposition()) {
            return
        }
        animationRes = nextAnimRes
        // While detached, only the id is stored and onAttachedToWindow loads it later. Releasing
        // first also clears loadingAnimation, so a pending load cannot block the new one.
        if (isAttachedToWindow) {
            releaseAnimation()
            loadAnimation()
            updateAnimationState()
        }
    }

    companion object {
        @RawRes
        private val defaultAnimRes = R.raw.anim_logo_loading
    }
}
