/*
 * Holds camera-screen state for capturing and uploading a "KTP" photo or a selfie. takePhoto saves
 * a capture to a file, rotates the bitmap by the front-camera flag set through setFrontCamera,
 * resizes it and posts the file and bitmap pair to ktpPhoto or selfiePhoto. uploadPhoto then sends
 * a file through CameraRepo and reports loading, success and failure through LiveData and an
 * analytics action. hasFace offers a face check with Android's FaceDetector. Work runs on
 * Dispatchers.IO, so every LiveData write here uses postValue.
 */
package com.briretia.moudle.credit.viewmodel

import android.graphics.Bitmap
import android.media.FaceDetector
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.user.UserInfo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.moudle.credit.repo.CameraRepo
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import io.fotoapparat.result.PhotoResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

class KtpViewModel(private val cameraRepo: CameraRepo) : BaseViewModel() {

    /**
     * Written only through setFrontCamera with postValue, so a capture started right after that
     * call may still read the old value.
     */
    private val frontCamera = MutableLiveData<Boolean>(false)
    /**
     * This class only ever sets it to true, on upload failure.
     */
    val submitEnabled = MutableLiveData<Boolean>(false)
    private val userInfo = MutableLiveData<UserInfo>()
    /**
     * Holds the server path on success, and an empty string on failure or when the response has no
     * path.
     */
    val photoPath = MutableLiveData<String>()
    val photoResponse = MutableLiveData<PhotoResponse>()
    /**
     * The bitmap is nullable because optimizeBitmap may return null.
     */
    val ktpPhoto = MutableLiveData<Pair<File, Bitmap?>>()
    val selfiePhoto = MutableLiveData<Pair<File, Bitmap?>>()
    val rotation = MutableLiveData<Int>(0)
    val orientation = MutableLiveData<Int>(0)

    /**
     * Never reset to false here once an upload fails.
     */
    val uploadFailed = MutableLiveData<Boolean>(false)
    val loading = MutableLiveData<Boolean>(false)

    /**
     * Returns false for a null bitmap. Otherwise it searches for at most one face and reports
     * whether any was found.
     */
    fun hasFace(bitmap: Bitmap?): Boolean {
        bitmap ?: return false
        val mMaxFace = 1
        val myFaceDetect: FaceDetector = FaceDetector(bitmap.width, bitmap.height, mMaxFace)
        val myFace: Array<FaceDetector.Face?> = arrayOfNulls<FaceDetector.Face>(mMaxFace)
        val numberFace: Int = myFaceDetect.findFaces(bitmap, myFace)

        return numberFace > 0
    }

    fun takePhoto(file: File?, photoResult: PhotoResult, type: String) {
        // A null file makes the call a no-op, with nothing posted.
        file ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                photoResult.saveToFile(file)
                // A null decode result returns silently, so neither photo LiveData is updated.
                photoResult.toBitmap().whenAvailable {
                    it ?: return@whenAvailable
                    // front and back camera images are rotated in opposite directions
                    val rotation = if (frontCamera.value == true) 90 else -90
                    val rotationBitmap = ImageUtil.rotatingImage(rotation, it.bitmap)
                    if (type == "KTP") {
                        // KTP captures are resized to a 656 by 408 target. Any other type keeps
                        // the rotated bitmap's own dimensions.
                        val ktpBitmap = ImageUtil.optimizeBitmap(file, rotationBitmap, 656, 408)
                        ktpPhoto.postValue(file to ktpBitmap)
                        Timber.i("takePhoto length ${file.length()} width ${ktpBitmap?.width} height ${ktpBitmap?.height} byteCount ${ktpBitmap?.byteCount}")
                    } else {
                        val selfieBitmap =
                            ImageUtil.optimizeBitmap(
                                file,
                                rotationBitmap,
                                rotationBitmap.width,
                                rotationBitmap.height
                            )
                        selfiePhoto.postValue(file to selfieBitmap)
                        Timber.i("takePhoto length ${file.length()} width ${selfieBitmap?.width} height ${selfieBitmap?.height} byteCount ${selfieBitmap?.byteCount}")
                    }
                }
            }.onFailure {
                Timber.e(it)
            }
        }
    }

    fun uploadPhoto(file: File, type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The trailing collect() is what starts the upload. Without it the cold flow never
            // runs and no state changes.
            cameraRepo.upload(file, type)
                .asResource()
                .onSuccess { photoResponse ->
                    loading.postValue(false)
                    this@KtpViewModel.photoResponse.postValue(photoResponse)
                    // A missing path becomes "", the same value the error branch posts.
                    this@KtpViewModel.photoPath.postValue(photoResponse?.path ?: "")
                    // "KTP" maps to UploadKtpPhotoResult, and any other type string to
                    // UploadSelfieResult.
                    AnalyticsTracker.logAction(
                        if (type == "KTP") ActionOuterClass.Action.UploadKtpPhotoResult else ActionOuterClass.Action.UploadSelfieResult,
                        status = AnalyticsStatusMessage(status = EventOuterClass.StatusMessage.Status.Success)
                    )
                }
                .onError { _, _, _ ->
                    loading.postValue(false)
                    // On failure the path is cleared, the failure flag is raised and submitEnabled
                    // is turned back on.
                    photoPath.postValue("")
                    uploadFailed.postValue(true)
                    submitEnabled.postValue(true)
                    AnalyticsTracker.logAction(
                        if (type == "KTP") ActionOuterClass.Action.UploadKtpPhotoResult else ActionOuterClass.Action.UploadSelfieResult,
                        status = AnalyticsStatusMessage(status = EventOuterClass.StatusMessage.Status.Failure)
                    )
                }
                .onLoading {
                    loading.postValue(true)
                }.collect()
        }
    }

    fun setFrontCamera(front: Boolean) {
        frontCamera.postValue(front)
    }
}
