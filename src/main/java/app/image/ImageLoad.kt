/*
 * Extension helpers that load images into ImageView and LottieAnimationView. Every ImageView
 * loader builds Glide bitmap requests through asBitmapRequest and wraps the call in runCatching.
 * As a result, a failure while building or starting a request is swallowed rather than thrown. The
 * Lottie helper chooses between an animation, a local image file and a fallback drawable by
 * matching text in the path.
 */
package app.image

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.airbnb.lottie.LottieAnimationView
import com.briretia.core.utils.ResourceUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.io.File

fun ImageView.asBitmapRequest(): RequestBuilder<Bitmap> {
    return Glide.with(this).asBitmap()
}

fun resource(drawableId: Int): String {
    val resource = Utils.getApp().applicationContext.resources
    return ContentResolver.SCHEME_ANDROID_RESOURCE +
        "://" +
        resource.getResourcePackageName(drawableId) +
        '/' +
        resource.getResourceTypeName(drawableId) +
        '/' +
        resource.getResourceEntryName(drawableId)
}


/**
 * The placeholder is loaded as both the thumbnail and the error image, so it shows while the URL
 * loads and stays if loading fails. Only the main image gets CenterCrop.
 */
fun ImageView.loadInto(url: Any?, placeHolder: Int) {
     runCatching {
        asBitmapRequest().load(url)
            .thumbnail(asBitmapRequest().load(placeHolder))
            .error(asBitmapRequest().load(placeHolder))
            .transform(CenterCrop())
            .into(this)
     }
}



/**
 * Applies the same transforms to the thumbnail, error and main images so that all three shapes
 * match.
 */
fun ImageView.loadWithTransforms(url: Any?, placeHolder: Int, vararg transformation: Transformation<Bitmap>) {
    runCatching {
        asBitmapRequest().load(url)
            .thumbnail(asBitmapRequest().load(placeHolder).transform(*transformation))
            .error(asBitmapRequest().load(placeHolder).transform(*transformation))
            .transform(*transformation)
            .into(this)
    }
}

fun ImageView.loadWithTransformsOnly( url: Any?, vararg transformation: Transformation<Bitmap>) {

    runCatching {
        asBitmapRequest().load(url).transform(*transformation).into(this)
    }
}

/**
 * Uses Glide's placeholder and error resource instead of separate requests, so the transforms
 * apply only to the loaded image.
 */
fun ImageView.loadWithPlaceholder(url: Any?, placeId: Int, vararg transformation: Transformation<Bitmap>) {
    runCatching {
        asBitmapRequest().load(url).placeholder(placeId).error(placeId).transform(*transformation).into(this)
    }
}

/**
 * The choice rests on substring checks, not true extensions. A path containing ".json" or ".zip"
 * anywhere is treated as a Lottie file, and ".png" or ".jpg" as a local file path. A null, empty
 * or unmatched path falls back to resId. So do a null Lottie drawable and an exception from
 * setImageURI.
 */
fun LottieAnimationView.loadAnimationOrImage(path: String?, resId: Int, isDefaultPlaceholder: Boolean = false) {
    if (path.isNullOrEmpty()) {
        showFallback(resId, isDefaultPlaceholder)
    } else {
        when {
            path.contains(".json") || path.contains(".zip") -> {
                ResourceUtils.lottieDrawableFromPath(path)?.let {
                    setImageDrawable(it)
                    it.playAnimation()
                } ?: showFallback(resId, isDefaultPlaceholder)
            }

            path.contains(".png") || path.contains(".jpg") -> {
                try {
                    // The path is read as a local file through Uri.fromFile.
                    setImageURI(Uri.fromFile(File(path)))
                } catch (e: Exception) {
                    showFallback(resId, isDefaultPlaceholder)
                }
            }

            else -> showFallback(resId, isDefaultPlaceholder)
        }
    }
}

/**
 * With isDefaultPlaceholder, the resource is loaded as a Lottie drawable and played; otherwise it
 * is set as a plain image resource.
 */
fun LottieAnimationView.showFallback(@DrawableRes drawableId: Int, isDefaultPlaceholder: Boolean) {
    if (isDefaultPlaceholder) {
        ResourceUtils.lottieDrawableFromRes(context, drawableId).also {
            setImageDrawable(it)
            it.playAnimation()
        }
    } else {
        setImageResource(drawableId)
    }
}
