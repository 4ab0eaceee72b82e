/*
 * Turns camera shots of an ID card into cropped JPEG files and tracks each card side's capture and
 * upload state for the capture pages. takePhoto decodes a PhotoResult on the IO dispatcher and
 * rotates it upright. It can reject the shot when no face is found, then crops it to the scan mask
 * with cropBitmap, saves it under filesDir and posts the bitmap, file and a status code through
 * LiveData. The companion functions reach the private face check and crop for a given instance.
 * The remaining vars are plain flags and paths that the screens set and read, and the back-side ID
 * types come from the submission module's icBackPhoto field.
 */
package com.briretia.paylater.moudle.kyc.ocr

import android.graphics.Bitmap
import android.media.FaceDetector
import android.util.Size

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.BitmapUtils
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import com.briretia.paylater.moudle.credit.ui.camera.PhotoRepo

import io.fotoapparat.result.PhotoResult
import io.sentry.instrumentation.file.SentryFileOutputStream

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import proto.ActionOuterClass

import timber.log.Timber

class VerifyIdentityViewModel(
    val photoRepo: PhotoRepo,
    private val userRepo: UserRepo,
    private val savedStateHandle: SavedStateHandle,
    private val globalConfigUtils: GlobalConfigUtil
) : BaseViewModel() {
    var ready = false
    /**
     * Starts at -1; takePhoto posts 1 after saving a front photo and 5 after saving a back photo.
     */
    val photoStatus = MutableLiveData<Int>(-1)
    val frontBitmap = MutableLiveData<Bitmap>()
    val backBitmap = MutableLiveData<Bitmap>()
    var frontSide = false
    var lastError: String? = null
    var paused = false
    var cropped = false
    /**
     * True only while capture is enabled and cropped is set.
     */
    val readyToCapture: Boolean
        get() = captureEnabled && cropped

    var ocrPath: String? = null
    var recognizedText: String? = null
    var backupText: String? = null
    val faceDetectResult = MutableLiveData<Boolean>()
    /**
     * Counts face-detection rejections in takePhoto; once it reaches 2, shots are no longer
     * rejected.
     */
    var retryCount = 0
    var captureEnabled = true

    val frontFile = MutableLiveData<File?>()
    val backFile = MutableLiveData<File?>()
    var showGuide = true

    // region The one-screen capture (VerifyIdentityActivity): which sides still need a photo, which
    // are uploading or failed, and the uploaded path and url of each side.

    var needTakeFront = true
    var needTakeBack = true
    var frontUploading = false
    var backUploading = false
    var frontFailed = false
    var backFailed = false
    var frontPhotoPath: String? = null
    var frontPhotoUrl: String? = null
    var backPhotoPath: String? = null
    var backPhotoUrl: String? = null

    /** The flow module the photos are submitted to; its icFrontPhoto/icBackPhoto fields say whether a side may be retaken. */
    var creditApplicationModule: CreditApplicationModule? = null

    /**
     * Null when no module is set or it has no field named icFrontPhoto; the first matching field
     * wins.
     */
    val frontPhotoField: ModuleField? get() = creditApplicationModule?.fields?.firstOrNull { it.name == "icFrontPhoto" }

    val backPhotoField: ModuleField? get() = creditApplicationModule?.fields?.firstOrNull { it.name == "icBackPhoto" }

    /** The ID-type codes whose back side [module] asks for: the options of its icBackPhoto field. */
    fun getBackRequiredIdTypes(module: CreditApplicationModule?): List<String> =
        module?.fields?.firstOrNull { it.name == "icBackPhoto" }?.pickerList.orEmpty()

    /** A side still needs a photo, or its photo is still on its way up. */
    fun isFrontUploadRequired() = needTakeFront || frontUploading

    fun isBackUploadRequired() = needTakeBack || backUploading

    fun hasFailedPhoto() = frontFailed || backFailed

    // endregion

    @Suppress("DEPRECATION")
    private fun containsFace(bitmap: Bitmap?): Boolean {
        if (bitmap == null) {
            return false
        }
        // android.media.FaceDetector only works on RGB_565 bitmaps, so the input is copied into
        // that format first.
        val bitmapCopy = bitmap.copy(Bitmap.Config.RGB_565, true)
        // Looks for at most one face, so numberFaces is 0 or 1.
        val faceDetector = FaceDetector(bitmapCopy.width, bitmapCopy.height, 1)
        val faces: Array<FaceDetector.Face?> = arrayOfNulls(1)
        val numberFaces = faceDetector.findFaces(bitmapCopy, faces)

        Timber.d("OCR-result: $numberFaces")

        return numberFaces > 0
    }

    /**
     * Lets takePhoto, inside its coroutine lambda, call the private face check and crop on an
     * explicit instance.
     */
    companion object {
        fun checkContainsFace(model: VerifyIdentityViewModel, bitmap: Bitmap?) =
            model.containsFace(bitmap)

        fun cropBitmapOf(
            model: VerifyIdentityViewModel,
            bitmap: Bitmap,
            width: Int,
            height: Int,
            scanViewWidth: Int,
            scanViewHeight: Int,
            minSize: Size?,
            maxSize: Size?
        ): Bitmap {
            return model.cropBitmap(bitmap, width, height, scanViewWidth, scanViewHeight, minSize, maxSize)
        }
    }

    /**
     * 按扫描框裁剪照片，并按最小 / 最大尺寸调整
     * @param minSize 裁剪区域的最小尺寸
     * @param maxSize 输出图片的最大尺寸
     */
    private fun cropBitmap(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        scanViewWidth: Int,
        scanViewHeight: Int,
        minSize: Size?,
        maxSize: Size?
    ): Bitmap {
        var offsetX = 0
        var offsetY = 0
        var originalWidth: Int = bitmap.width // 原图宽
        var originalHeight: Int = bitmap.height // 原图高
        // Only portrait bitmaps are cropped to the mask; for landscape ones the offsets stay 0 and
        // the full bitmap goes on to the max-size step. width/height are the camera view and
        // scanView* the mask.
        if (originalWidth < originalHeight) {
            val scanLeft = ((width - scanViewWidth) / 2)

            // Maps the mask's left margin from view pixels to bitmap pixels. For example, view
            // 1080 wide, mask 960, bitmap 3000 wide: scanLeft = 60, offsetX = 166, width = 3000 -
            // 333 = 2667.
            offsetX = ((scanLeft * originalWidth.toFloat()) / width.toFloat()).toInt()
            originalWidth -= ((width - scanViewWidth) * originalWidth.toFloat() / width.toFloat()).toInt()

            // The bitmap height that the view's height covers at the width's scale. For example,
            // bitmap 3000x4000, view 1080x1440: 4000, truncated to whole pixels on the next line.
            val scaleWidth = (bitmap.width / width.toFloat() * height.toFloat())
            val scaleHeight = scaleWidth.toInt().toFloat()
            val cutHeight = scaleHeight / height.toFloat() * (height - scanViewHeight)
            // Centres the view's span in the bitmap, then skips half the rows cut off by the mask.
            // With a mask 600 high, cutHeight = 2333.3, offsetY = 1166 and the height becomes
            // 1666.
            offsetY = ((originalHeight - scaleWidth) / 2f).toInt() + (cutHeight / 2f).toInt()
            originalHeight = (scaleHeight - cutHeight).toInt()
            Timber.d("ocrImg--originalWidth = $originalWidth, originalHeight = $originalHeight")

            if (minSize != null) {
                // A positive gap means the crop is smaller than minSize on that axis.
                val widthGap = minSize.width - originalWidth
                val heightGap = minSize.height - originalHeight
                Timber.d("ocrImg--minWidth = ${minSize.width}, minHeight = ${minSize.height}")
                if (widthGap > 0 || heightGap > 0) {
                    var scale = 0f
                    // Grows both sides by the ratio of the larger absolute gap, keeping the aspect
                    // ratio. For example, crop 2667x1666 and min 2800x1800: heightGap 134 wins,
                    // scale ≈ 1.0804, new size 2882x1800, and the offsets move back by half the
                    // growth (107.5, 67) to 58 and 1099.
                    if (widthGap > heightGap) {
                        scale = widthGap / originalWidth.toFloat()
                    } else {
                        scale = heightGap / originalHeight.toFloat()
                    }
                    scale += 1F
                    var newWidth: Int = (originalWidth * scale + 0.5f).toInt()
                    var newHeight: Int = (originalHeight * scale + 0.5f).toInt()
                    val startWidth = (newWidth - originalWidth) / 2f
                    val startHeight = (newHeight - originalHeight) / 2f

                    // 放大后越界时改用原图的宽 / 高
                    offsetX = if(offsetX >= startWidth) {
                        (offsetX - startWidth).toInt()
                    } else {
                        // If growing would pass the left edge, x restarts at 0 and the width
                        // becomes the whole bitmap width; the top edge below works the same way.
                        newWidth = bitmap.width
                        0
                    }
                    offsetY = if(offsetY >= startHeight) {
                        (offsetY - startHeight).toInt()
                    } else {
                        newHeight = bitmap.height
                        0
                    }
                    originalWidth = newWidth
                    originalHeight = newHeight
                }
            }
        }

        // 超过最大尺寸时按比例缩放
        val scale: Float = if(maxSize == null) {
            // A scale of 0 means the crop is returned unscaled.
            0f
        } else if (maxSize.width in 1 until originalWidth || maxSize.height in 1 until originalHeight) {
            // A non-positive max dimension leaves that axis unbounded (factor 1). Taking the
            // smaller factor fits both limits. For example, crop 2882x1800 and max 1600x1600 give
            // about 0.555, roughly 1600x999.
            val widthScale = if (maxSize.width > 0) maxSize.width / originalWidth.toFloat() else 1f
            val heightScale = if (maxSize.height > 0) maxSize.height / originalHeight.toFloat() else 1f
            minOf(widthScale, heightScale)
        } else {
            0f
        }
        // Bitmap.createBitmap throws IllegalArgumentException when the offset plus size falls
        // outside the source bitmap.
        return if (scale > 0.0f) {
            val resultBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, originalWidth, originalHeight)
            Bitmap.createScaledBitmap(resultBitmap, (resultBitmap.width * scale).toInt(), (resultBitmap.height * scale).toInt(), true)
        } else {
            Bitmap.createBitmap(bitmap, offsetX, offsetY, originalWidth, originalHeight)
        }
    }

    /**
     * cvSize is the camera view size and maskSize the scan frame size, both in view pixels, as
     * cropBitmap expects.
     */
    fun takePhoto(
        photoResult: PhotoResult,
        filesDir: File,
        isFront: Boolean,
        cvSize: Pair<Int, Int>,
        maskSize: Pair<Int, Int>,
        needCropBySize: Boolean,
        needDetect: Boolean
    ) {
        // Runs off the main thread, so every result goes out through postValue.
        viewModelScope.launch(Dispatchers.IO) {
            // A failed decode has no onFailure branch: nothing is posted and retryCount is
            // unchanged.
            kotlin.runCatching {
                photoResult.toBitmap().await()
            }.onSuccess { result ->
                val rotateDegrees = -result.rotationDegrees
                val originalBitmap = BitmapUtils.rotateBitmap(rotateDegrees, result.bitmap)
                // 未检测到人脸时通知重拍，失败两次后不再拦截
                if (needDetect && !checkContainsFace(this@VerifyIdentityViewModel, originalBitmap) && retryCount < 2) {
                    faceDetectResult.postValue(false)
                    retryCount += 1
                    return@launch
                }

                // The minimum and maximum sizes come from the app config; either may be null,
                // which skips that step.
                val process = cropBitmapOf(
                    this@VerifyIdentityViewModel, originalBitmap, cvSize.first,
                    cvSize.second, maskSize.first, maskSize.second,
                    BridgeManager.getInstance().getAppConfig().getOcrMinSize(), BridgeManager.getInstance().getAppConfig().getOcrMaxSize()
                )

                Timber.d("ocrImg--croppedWidth = ${process.width}, croppedHeight = ${process.height}")

                // If no output file can be made, the coroutine ends without posting anything.
                val outputMediaFile =
                    ImageUtil.getOutputMediaFile(1, filesDir) ?: return@launch

                // Wraps the stream for Sentry file I/O instrumentation; a creation failure also
                // ends the coroutine silently, and use closes the stream after compressing.
                val fileOutputStream = kotlin.runCatching {
                    SentryFileOutputStream.Factory.create(FileOutputStream(outputMediaFile), outputMediaFile)
                }.getOrNull() ?: return@launch
                val saveResult = fileOutputStream.use {
                    process.compress(
                        Bitmap.CompressFormat.JPEG,
                        BridgeManager.getInstance().getAppConfig().getOcrImageQuality(),
                        it
                    )
                }

                // Logs the written file size in megabytes.
                Timber.d("ocrImg--needCropBySize = $needCropBySize, fileSize = ${outputMediaFile.length().toFloat() / 1024f / 1024f}")

                // Results are posted only when compress succeeds; the bitmap, the file and the
                // status code are posted for the side given by isFront.
                if (saveResult) {
                    if (isFront) {
                        frontBitmap.postValue(process)
                        frontFile.postValue(outputMediaFile)
                        photoStatus.postValue(1)
                    } else {
                        backBitmap.postValue(process)
                        backFile.postValue(outputMediaFile)
                        photoStatus.postValue(5)
                    }
                    AnalyticsTracker.logAction(ActionOuterClass.Action.PhotoResult)
                }
            }
        }
    }

    // region The ID card's two sides as the capture page (style one) tracks them, beside the paths,
    // urls and upload flags above: whether a side may be captured now (enabled) and whether its
    // upload ended in the warning state (finished: a failed upload, until retaken).

    var frontEnabled = true
    /**
     * The screens set these flags; nothing in this class changes them.
     */
    var backEnabled = true
    var frontFinished = false
    var backFinished = false

    /**
     * These read-only views of the enabled and uploading flags always mirror their backing vars.
     */
    val isFrontAvailable: Boolean get() = frontEnabled
    val isBackAvailable: Boolean get() = backEnabled
    val isFrontInProgress: Boolean get() = frontUploading
    val isBackInProgress: Boolean get() = backUploading

    /** A side's upload ended in the warning state: the page keeps Confirm disabled. */
    val isOcrWarning: Boolean get() = frontFinished || backFinished

    // endregion
}
