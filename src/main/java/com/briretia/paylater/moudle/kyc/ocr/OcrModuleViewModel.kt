/*
 * Drives identity-document capture for OCR. Camera photos are decoded, rotated, optionally
 * face-checked, cropped to the mask and saved as JPEG, then uploaded one side at a time. The
 * server path and URL from each upload are stored per side in plain fields, next to that side's
 * pending and ready flags, while LiveData and SingleLiveEvent fields carry bitmaps, files, step
 * codes and results to the UI. ocrAnalysis sends whatever front and back paths the uploads have
 * stored, so it should follow them. Upload jobs are kept per side so that resetFront and resetBack
 * can cancel them before clearing that side.
 */
package com.briretia.paylater.moudle.kyc.ocr

import android.graphics.Bitmap
import android.media.FaceDetector
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.SingleLiveEvent
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.BitmapUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import com.briretia.paylater.moudle.credit.ui.camera.PhotoRepo
import com.briretia.paylater.moudle.kyc.ocr.iqa.IqaLicenseCache
import io.fotoapparat.result.PhotoResult
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

/**
 * Plain fields are written from IO coroutines, and UI-facing values are sent with postValue so
 * they can be updated off the main thread.
 */
class OcrModuleViewModel constructor(
    private val photoRepo: PhotoRepo,
    private val userRepo: UserRepo
) : BaseViewModel() {

    /**
     * Server path and URL for each side; null until an upload succeeds or a setter fills them, and
     * cleared again by resetFront or resetBack.
     */
    private var frontPath: String? = null
    private var frontUrl: String? = null
    private var backPath: String? = null
    private var backUrl: String? = null
    /**
     * Only the setters raise these flags; uploadImage clears them when its request finishes,
     * whether it succeeds or fails.
     */
    private var frontPending = false
    private var backPending = false
    /**
     * Ready flags start true and the resets set them back to true; isBackReady feeds both the
     * camera step choice in uploadImage and canAnalyse.
     */
    private var frontReady = true
    private var backReady = true
    private var faceVerified = false
    private var analysisEnabled = false
    /**
     * Counts every face check made by checkFaceAttempt over the ViewModel's life; neither reset
     * method clears it.
     */
    private var faceDetectCount = 0

    /**
     * Step code posted to the UI; it stays -1 until the first step is posted.
     */
    private val stepStatus = MutableLiveData(-1)
    private val frontBitmap = MutableLiveData<Bitmap>()
    private val backBitmap = MutableLiveData<Bitmap>()
    private val processing = MutableLiveData(false)
    private val frontFile = MutableLiveData<File>()
    private val backFile = MutableLiveData<File>()
    private val analysisResult = SingleLiveEvent<Map<String, Any?>>()
    private val errorEvent = SingleLiveEvent<Pair<Throwable?, String?>>()
    private val uploadFailed = SingleLiveEvent<Boolean>()
    private val submitEnabled = MutableLiveData<Boolean>()
    private val frontPhotoEvent = SingleLiveEvent<Boolean>()

    private val photoFailEvent = SingleLiveEvent<Boolean>()
    /**
     * Latest upload job per side, keyed by isFront, so the map holds at most two entries, and a
     * new upload for a side replaces that side's entry.
     */
    private val jobs = linkedMapOf<Boolean, Job?>()

    fun postStep(step: Int) {
        stepStatus.postValue(step)
    }

    suspend fun checkOrFetchIqaServiceLicence(
        ocrCameraService: OcrCameraService
    ): String {
        // When no licence is cached, an empty string is applied instead; only the exact result
        // "SUCCESS" skips the network fetch.
        val result = ocrCameraService.applyLicense(IqaLicenseCache.get() ?: "")
        if (result == "SUCCESS") {
            return result
        }
        // Cached licence is missing or rejected: fetch a new one and apply it
        return suspendCoroutine { continuation ->
            viewModelScope.launch {
                // suspendCoroutine hands the flow's outcome back to this suspend call: the caller
                // resumes with the status of applying the fetched licence, or with the error code
                // (empty when null).
                photoRepo.fetchIqaServiceLicence()
                    .asResource()
                    .onLoading {
                        LoadingUtils.showLoading()
                    }
                    .onSuccess { licenseResult ->
                        LoadingUtils.hideLoading()
                        val status = ocrCameraService.applyLicense(licenseResult?.license ?: "")
                        // The fetched licence is cached only when it applies successfully, so a
                        // rejected one is fetched again on the next call.
                        if (status == "SUCCESS") {
                            IqaLicenseCache.save(licenseResult?.license)
                        }
                        continuation.resume(status)
                    }
                    .onError { _, code, _ ->
                        LoadingUtils.hideLoading()
                        continuation.resume(code ?: "")
                    }
                    .collect()
            }
        }
    }

    /**
     * Uploads one side's saved file in an IO coroutine. On success the returned path and URL are
     * stored for that side; on failure a toast and the uploadFailed event fire. Either way the
     * pending flag is cleared, the attempt is tracked and the local file is deleted.
     */
    fun uploadImage(
        file: File,
        businessLine: String?,
        isFront: Boolean,
        idType: IDType,
        icPhotoSource: String,
        creditApplicationId: String?
    ) {
        val launch = viewModelScope.launch(Dispatchers.IO) {
            photoRepo.uploadByType(businessLine, currentUserId(), file, creditApplicationId)
                .asResource()
                .onSuccess {
                    setPhotoPaths(it?.path, it?.url, isFront)
                    clearPendingFor(isFront)
                    // Gallery and IQA-scan sources choose the step from the side alone (back posts
                    // 8, front posts 4), and frontPhotoEvent reports which side finished.
                    if (icPhotoSource == "UPLOAD_FROM_GALLERY" || icPhotoSource == "IQA_SCAN") {
                        postStep(if (!isFront) 8 else 4)
                        frontPhotoEvent.postValue(isFront)
                    } else {
                        // For camera captures the back always posts 8; the front posts 8 only when
                        // the ID type has a back that is neither pending nor ready (hasBack true
                        // with both flags false gives 8), otherwise 4.
                        postStep(if (!isFront || idType.hasBack && !isBackPending() && !isBackReady()) 8 else 4)
                    }
                    trackPhotoUpload(idType, isFront, true)
                    deletePhoto(file)
                    // Runs after setPhotoPaths above, so the submit check sees the path this
                    // upload just stored.
                    updateSubmitState(idType)
                }
                .onError { throwable, code, message ->
                    clearPendingFor(isFront)
                    if (icPhotoSource == "UPLOAD_FROM_GALLERY" || icPhotoSource == "IQA_SCAN") {
                        // Failure steps: gallery and IQA-scan give 9 for the front and 10 for the
                        // back and also emit photoFailEvent; camera gives 3 and 7.
                        postStep(if (isFront) 9 else 10)
                        photoFailEvent.postValue(isFront)
                    } else {
                        postStep(if (isFront) 3 else 7)
                    }
                    trackPhotoUpload(idType, isFront, false, code, message)
                    deletePhoto(file)
                    // Server errors show the server message, falling back to the generic
                    // upload-failed text when that message is empty; any other error shows the
                    // network error toast.
                    if (throwable is AtomeHttpException) {
                        ToastUtils.showToast(
                            if (message.isNullOrEmpty()) ResourceUtils.getString(R.string.upload_failed) else message,
                            ToastType.FAIL
                        )
                    } else {
                        ToastUtils.showToast(ResourceUtils.getString(R.string.general_network_error_toast), ToastType.FAIL)
                    }
                    uploadFailed.postValue(isFront)
                }
                .collect()
        }
        // Stored so that resetFront or resetBack can cancel this side's upload.
        jobs[isFront] = launch
    }

    /**
     * Runs on the caller's thread, which is an IO coroutine when called from cropAndCompressPhoto.
     * Once the optional face check passes, it crops to the mask with the configured offsets,
     * writes a JPEG at the configured quality and publishes the bitmap, the file and step 1
     * (front) or 5 (back).
     */
    fun cropCompressSave(
        bitmap: Bitmap, filesDir: File,
        isCapturedFront: Boolean, cvSize: Pair<Int, Int>, maskSize: Pair<Int, Int>, isFaceDetectEnable: Boolean
    ) {
        // Only front captures are face-checked; a failed check posts processing true and stops
        // before anything is cropped or saved.
        if (isFaceDetectEnable && isCapturedFront && !checkFaceAttempt(bitmap)) {
            processing.postValue(true)
            return
        }
        val croppedBitmap = ImageUtil.croppedBitmap(
            bitmap, cvSize.first, cvSize.second, maskSize.first, maskSize.second,
            BridgeManager.getInstance().getAppConfig().getOcrCropOffsetX(),
            BridgeManager.getInstance().getAppConfig().getOcrCropOffsetY()
        )
        Timber.d("ocrImg--croppedWidth = ${croppedBitmap.width}, croppedHeight = ${croppedBitmap.height}")

        // If no output file is returned or the stream cannot be opened, the method ends quietly
        // with no step posted.
        val outputFile = ImageUtil.getOutputMediaFile(1, filesDir)
        outputFile ?: return
        val fileOutStream = runCatching { FileOutputStream(outputFile) }.getOrNull()
        fileOutStream ?: return
        // use closes the stream after compress, even if compress throws.
        val isSuccess = fileOutStream.use { croppedBitmap.compress(
            Bitmap.CompressFormat.JPEG,
            BridgeManager.getInstance().getAppConfig().getOcrImageQuality(),
            fileOutStream
        ) }
        // Converts bytes to megabytes for the log; for example, 524288 bytes gives 0.5.
        val fileSize = outputFile.length().toFloat().div(1024).div(1024)
        Timber.d("ocrImg--, fileSize = $fileSize")
        // If compress reports failure, nothing is published and no analytics event is logged.
        if (isSuccess) {
            if (isCapturedFront) {
                frontBitmap.postValue(croppedBitmap)
                frontFile.postValue(outputFile)
                stepStatus.postValue(1)
            } else {
                backBitmap.postValue(croppedBitmap)
                backFile.postValue(outputFile)
                stepStatus.postValue(5)
            }
            AnalyticsTracker.logAction(ActionOuterClass.Action.PhotoResult)
        }
    }

    /**
     * Decodes the photo on the IO dispatcher; runCatching swallows an exception while awaiting the
     * bitmap, so a null or failed decode ends the work silently. The face-check default is read
     * from app config at each call.
     */
    fun cropAndCompressPhoto(
        photoResult: PhotoResult?, filesDir: File,
        isFront: Boolean, cvSize: Pair<Int, Int>, maskSize: Pair<Int, Int>,
        needDetectFace: Boolean = BridgeManager.getInstance().getAppConfig().isOcrFaceDetectEnabled()
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { photoResult?.toBitmap()?.await() }.getOrNull()
                ?.let { photo ->
                    val bitmap = BitmapUtils.rotateBitmap(-photo.rotationDegrees, photo.bitmap)
                    cropCompressSave(bitmap, filesDir, isFront, cvSize, maskSize, needDetectFace)
                }
        }
    }

    fun getBackBitmap(): MutableLiveData<Bitmap> {
        return backBitmap
    }

    fun getBackFile(): MutableLiveData<File> {
        return backFile
    }

    fun getBackPath(): String? {
        return backPath
    }

    fun getBackUrl(): String? {
        return backUrl
    }

    fun isBackPending(): Boolean {
        return backPending
    }

    fun getFrontBitmap(): MutableLiveData<Bitmap> {
        return frontBitmap
    }

    fun getFrontFile(): MutableLiveData<File> {
        return frontFile
    }

    fun getFrontPath(): String? {
        return frontPath
    }

    fun getFrontUrl(): String? {
        return frontUrl
    }

    fun isFrontPending(): Boolean {
        return frontPending
    }

    fun isBackReady(): Boolean {
        return backReady
    }

    fun isFrontReady(): Boolean {
        return frontReady
    }

    fun getSubmitEnabled(): MutableLiveData<Boolean> {
        return submitEnabled
    }

    fun getProcessing(): MutableLiveData<Boolean> {
        return processing
    }

    fun getErrorEvent(): SingleLiveEvent<Pair<Throwable?, String?>> {
        return errorEvent
    }

    fun getAnalysisResult(): SingleLiveEvent<Map<String, Any?>> {
        return analysisResult
    }

    fun getUploadFailed(): SingleLiveEvent<Boolean> {
        return uploadFailed
    }

    fun getStepStatus(): MutableLiveData<Int> {
        return stepStatus
    }

    fun getPhotoFailEvent(): SingleLiveEvent<Boolean> {
        return photoFailEvent
    }

    fun getFrontPhotoEvent(): SingleLiveEvent<Boolean> {
        return frontPhotoEvent
    }

    /**
     * Analysis is allowed only when the back is ready and setAnalysisEnabled(true) has been
     * called.
     */
    fun canAnalyse(): Boolean {
        return backReady && analysisEnabled
    }

    /**
     * Sends the stored front and back paths (either may be null) with the ID type's code. Success
     * posts the result map and an error posts the throwable and message pair; onCompletion hides
     * the loading indicator whether the flow ends normally or with an error.
     */
    fun ocrAnalysis(idType: IDType, businessLine: String?, creditApplicationId: String?) {
        viewModelScope.launch {
            photoRepo.ocrAnalysis(businessLine, creditApplicationId, idType.type, getFrontPath(), getBackPath())
                .asResource()
                .onSuccess {
                    getAnalysisResult().postValue(it)
                }
                .onError { throwable, _, message ->
                    getErrorEvent().postValue(throwable to message)
                }
                .onLoading {
                    LoadingUtils.showLoading()
                }
                .onCompletion {
                    LoadingUtils.hideLoading()
                }
                .collect()
        }
    }

    /**
     * Cancels only the back upload job; the pending flag and the posted bitmap and file are not
     * changed here.
     */
    fun resetBack() {
        cancelJobs(false)
        backReady = true
        backUrl = null
        backPath = null
    }

    /**
     * Cancels only the front upload job; the pending flag and the posted bitmap and file are not
     * changed here.
     */
    fun resetFront() {
        cancelJobs(true)
        frontReady = true
        frontUrl = null
        frontPath = null
    }

    fun setBackPath(path: String?) {
        backPath = path
    }

    fun setBackUrl(url: String?) {
        backUrl = url
    }

    fun setBackPending(boolean: Boolean) {
        backPending = boolean
    }

    fun setFrontPath(path: String?) {
        frontPath = path
    }

    fun setFrontUrl(url: String?) {
        frontUrl = url
    }

    fun setFrontPending(boolean: Boolean) {
        frontPending = boolean
    }

    /**
     * Sends the server path and URL to the front or back fields according to isFront.
     */
    private fun setPhotoPaths(path: String?, url: String?, isFront: Boolean) {
        if (isFront) {
            setFrontPath(path)
            setFrontUrl(url)
        } else {
            setBackPath(path)
            setBackUrl(url)
        }
    }

    fun setBackReady(boolean: Boolean) {
        backReady = boolean
    }

    fun setFrontReady(boolean: Boolean) {
        frontReady = boolean
    }

    fun setAnalysisEnabled(boolean: Boolean) {
        analysisEnabled = boolean
    }

    fun setFaceVerified(boolean: Boolean) {
        faceVerified = boolean
    }

    /**
     * Logs one PhotoUploadResult action tagged with the side and ID type. Success uses the
     * StatusNull status with null code and message, and failure carries the server code and
     * message.
     */
    private fun trackPhotoUpload(idType: IDType, isFront: Boolean, successful: Boolean, code: String? = null, message: String? = null) {
        val side = if (isFront) "front" else "back"
        val extra = mapOf(
            "side" to side,
            "IDType" to idType.type
        )
        AnalyticsTracker.logAction(
            action = ActionOuterClass.Action.PhotoUploadResult,
            status = AnalyticsStatusMessage(
                if (successful) EventOuterClass.StatusMessage.Status.StatusNull else EventOuterClass.StatusMessage.Status.Failure,
                message,
                code
            ),
            params = extra
        )
    }

    /**
     * A null type cancels every tracked job; true or false cancels only that side's job, and a
     * missing entry does nothing.
     */
    private fun cancelJobs(type: Boolean?) {
        if (type == null) {
            jobs.entries.forEach { it.value?.cancel() }
            return
        }
        val job = jobs[type]
        job?.cancel()
    }

    /**
     * Deletion runs in its own IO coroutine so the upload callback does not wait for it; an
     * exception is only logged.
     */
    private fun deletePhoto(file: File) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                file.delete()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Sends an empty id when no user info is available.
     */
    private fun currentUserId(): String = userRepo.getUserInfo()?.userId ?: ""

    private fun clearPendingFor(isFront: Boolean) = if (isFront) setFrontPending(false) else setBackPending(false)

    /**
     * android.media.FaceDetector only accepts RGB_565 bitmaps, hence the mutable copy. The search
     * is limited to one face and succeeds when one is found; a null bitmap returns false.
     */
    internal fun detectFace(bitmap: Bitmap?): Boolean {
        bitmap ?: return false
        val myBitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        val findResult = FaceDetector(myBitmap.width, myBitmap.height, 1).findFaces(myBitmap, faces)
        Timber.d("OCR-result: $findResult")
        return findResult > 0
    }

    /**
     * Submit needs a front path, plus a back path when the ID type has a back; for example,
     * hasBack true with only a front path posts false.
     */
    fun updateSubmitState(idType: IDType) {
        val valid = if (!idType.hasBack) {
            (!getFrontPath().isNullOrEmpty())
        } else {
            (!getFrontPath().isNullOrEmpty() && !getBackPath().isNullOrEmpty())
        }
        getSubmitEnabled().postValue(valid)
    }

    /**
     * The count is shared across calls, so three failing photos return false, false, then true,
     * and every later call returns true; a null bitmap returns false without being counted.
     */
    fun checkFaceAttempt(bitmap: Bitmap?): Boolean {
        bitmap ?: return false
        val detectResult = detectFace(bitmap)
        faceDetectCount++
        // Give up on face detection after a few attempts and accept the photo
        return detectResult || faceDetectCount > 2
    }

    companion object
}
