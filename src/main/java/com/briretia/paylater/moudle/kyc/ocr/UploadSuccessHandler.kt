package com.briretia.paylater.moudle.kyc.ocr

import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.AnalyticsStatusMessage
import java.io.File
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

// Stores the uploaded photo, applies its OCR result and moves the upload status on.
internal suspend fun handleUploadSuccess(
    activity: VerifyIdentityActivity,
    isFront: Boolean,
    file: File,
    response: PhotoResponse?
) {
    // Cleared before anything else, as the failure path also does, so this side's flag is reset
    // whatever follows.
    activity.clearPhotoFlagOnResult(isFront)
    // A null response keeps the previous path and URL for this side.
    if (response != null) {
        if (isFront) {
            activity.verifyViewModel.frontPhotoPath = response.path
            activity.verifyViewModel.frontPhotoUrl = response.url
        } else {
            activity.verifyViewModel.backPhotoPath = response.path
            activity.verifyViewModel.backPhotoUrl = response.url
        }
    }
    if (response != null) {
        val ocrResult = response.ocrResult
        if (ocrResult != null) {
            Timber.d("ocrResult = $ocrResult")
            var userInfo: MutableMap<String, Any?>? = activity.getViewModel().userInfoForBuryPoint?.userInfo?.toMutableMap()
            // The user's details are copied into a map the OCR fields are written to and put
            // back (an empty one when there are none); if the holder itself is null, the new map
            // stays local.
            if (userInfo == null) {
                userInfo = mutableMapOf()
            }
            activity.getViewModel().userInfoForBuryPoint?.userInfo = userInfo
            activity.fillUserInfo(userInfo, ocrResult)
        }
    }
    val uploadStatus: MutableLiveData<Int> = activity.verifyViewModel.photoStatus
    val nextStatus: Int
    if (isFront) {
        // On the front side, 8 is posted only when a back side exists and neither side still needs
        // uploading. Otherwise 4 is posted.
        if (activity.idType.hasBack && !activity.verifyViewModel.isFrontUploadRequired() && !activity.verifyViewModel.isBackUploadRequired()) {
            nextStatus = 8
        } else {
            activity.setIdTypeMatched(true)
            if (!activity.idType.hasBack) {
                activity.onPhotoReady()
            }
            nextStatus = 4
        }
    } else {
        activity.onPhotoReady()
        nextStatus = 8
    }
    // postValue allows this to run off the main thread; observers see only the latest value if
    // several are posted quickly.
    uploadStatus.postValue(nextStatus)
    AnalyticsTracker.trackAction(
        ActionOuterClass.Action.PhotoUploadResult,
        status = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Success),
        extras = mapOf("side" to (if (isFront) "front" else "back"), "IDType" to activity.idType.type)
    )
    // The local file is deleted last; a failure is only logged and never stops the flow.
    try {
        file.delete()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
