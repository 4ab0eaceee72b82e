/*
 * Small view and coroutine helpers of the app's screens: an image from a URL, cancelling a job
 * that may not exist, and a message with an action button.
 */
package com.briretia.paylater.utils

import android.graphics.Bitmap
import android.util.TypedValue
import android.widget.ImageView
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job

/** Loads [url] into this view, shaped by [transformation] when given; a null or empty URL clears it. */
fun ImageView.loadImage(url: String?, transformation: Transformation<Bitmap>? = null) {
    if (url.isNullOrEmpty()) {
        setImageDrawable(null)
        return
    }
    val request = Glide.with(this).load(url)
    (if (transformation != null) request.transform(transformation) else request).into(this)
}

fun Job?.cancelJob() {
    this?.cancel()
}

/**
 * Shows this message on the top screen with an [actionText] button that runs [action], lifted
 * [bottomOffsetDp] above the bottom edge (clear of a bottom bar).
 */
fun String.showActionToast(actionText: String, bottomOffsetDp: Float, action: () -> Unit) {
    val content = ActivityUtils.getTopActivity()?.findViewById<android.view.View>(android.R.id.content) ?: return
    val snackbar = Snackbar.make(content, this, Snackbar.LENGTH_LONG).setAction(actionText) { action() }
    snackbar.view.translationY = -TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, bottomOffsetDp, content.resources.displayMetrics
    )
    snackbar.show()
}
