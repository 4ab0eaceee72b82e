package com.briretia.core.utils

import android.content.Context
import android.graphics.Color
import androidx.appcompat.widget.Toolbar
import com.briretia.commonbiz.network.ToolbarConfig
import androidx.annotation.ColorRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import android.view.View
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.util.Utils
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Reads the app's resources through the application context.
 */
object ResourceUtils {
    fun getString(@StringRes resId: Int, vararg args: Any?): String =
        Utils.getApp().getString(resId, *args)

    fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(Utils.getApp(), resId)

    /** Colours [toolbar] as [config] says; a colour it leaves out (or that does not parse) stays. */
    fun setToolbarConfig(toolbar: Toolbar, config: ToolbarConfig?) {
        config?.backgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }?.let(toolbar::setBackgroundColor)
        config?.titleColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }?.let(toolbar::setTitleTextColor)
    }

    /** Sets [view]'s width in its (constraint) layout to [width] pixels. */
    fun setConstraintWidth(view: View, width: Int) {
        view.layoutParams = view.layoutParams.apply { this.width = width }
    }

    /**
     * A Lottie drawable of the animation stored at [path] (a `.json` file, or a `.zip` holding
     * one); null when the file is missing or is no animation.
     */
    fun lottieDrawableFromPath(path: String): LottieDrawable? {
        val file = File(path)
        if (!file.isFile) return null
        val result = if (path.endsWith(".zip")) {
            ZipInputStream(file.inputStream()).use { LottieCompositionFactory.fromZipStreamSync(it, path) }
        } else {
            LottieCompositionFactory.fromJsonInputStreamSync(file.inputStream(), path)
        }
        return result.value?.let { drawableOf(it) }
    }

    /** A Lottie drawable of the animation in the raw resource [resId]; empty when it is none. */
    fun lottieDrawableFromRes(context: Context, @RawRes resId: Int): LottieDrawable =
        LottieDrawable().apply {
            LottieCompositionFactory.fromRawResSync(context, resId).value?.let { setComposition(it) }
        }

    private fun drawableOf(composition: LottieComposition) = LottieDrawable().apply { setComposition(composition) }
}
