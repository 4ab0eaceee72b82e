package com.briretia.core.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils

/**
 * Shows short toasts from any thread. A [ToastType] adds a coloured dot before the text (green for
 * success, red for failure); without one the text is shown plain. Null or empty messages are
 * skipped.
 */
object ToastUtils {
    private const val COLOR_SUCCESS = 0xFF2EB872.toInt()
    private const val COLOR_FAIL = 0xFFE5484D.toInt()
    private const val COLOR_BACKGROUND = 0xE6222222.toInt()

    fun show(message: String?, type: ToastType? = null) {
        showToast(message, type)
    }

    fun showToast(message: String?, type: ToastType? = null) {
        if (message.isNullOrEmpty()) return
        ThreadUtils.runOnUiThread { makeToast(message, type, Toast.LENGTH_SHORT).show() }
    }

    fun showToastRes(@StringRes resId: Int, type: ToastType? = null) {
        showToast(ResourceUtils.getString(resId), type)
    }

    /** A plain toast kept on screen longer, for messages meant to be read. */
    fun showMessage(message: String?) {
        if (message.isNullOrEmpty()) return
        ThreadUtils.runOnUiThread { makeToast(message, null, Toast.LENGTH_LONG).show() }
    }

    /** Developer feedback; callers show it only in debug builds. */
    fun showDebugToast(message: String?) {
        showMessage(message?.let { "[debug] $it" })
    }

    private fun makeToast(message: String, type: ToastType?, duration: Int): Toast {
        val context = Utils.getApp()
        val toast = Toast.makeText(context, message, duration)
        if (type != null) {
            val density = context.resources.displayMetrics.density
            val dot = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (type == ToastType.SUC) COLOR_SUCCESS else COLOR_FAIL)
                setSize((10 * density).toInt(), (10 * density).toInt())
            }
            @Suppress("DEPRECATION")
            toast.view = TextView(context).apply {
                text = message
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = (8 * density).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null)
                val h = (16 * density).toInt()
                val v = (10 * density).toInt()
                setPadding(h, v, h, v)
                background = GradientDrawable().apply {
                    cornerRadius = 8 * density
                    setColor(COLOR_BACKGROUND)
                }
            }
        }
        return toast
    }
}
