package com.briretia.paylater.moudle.kyc.ocr

import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.StatusEvent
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
    activity.clearPhotoFlagFromResult(isFront)
    // A null response keeps the previous path and URL for this side.
    if (response != null) {
        if (isFront) {
            activity.verifyViewModel.frontPath = response.path
            activity.verifyViewModel.frontUrl = response.url
        } else {
            activity.verifyViewModel.backPath = response.path
            activity.verifyViewModel.backUrl = response.url
        }
    }
    if (response != null) {
        val ocrResult = response.ocrResult
        if (ocrResult != null) {
            Timber.a.a("ocrResult = $ocrResult")
            var userInfo: PersonalInfo? = activity.processViewModel.userInfoForBuryPoint?.userInfo
            // An empty PersonalInfo is attached so the OCR fields have a target; if the holder
            // itself is null, the new object stays local.
            if (userInfo == null) {
                userInfo = PersonalInfo()
                activity.processViewModel.userInfoForBuryPoint?.userInfo = userInfo
            }
            activity.updateUserInfoFromOcr(userInfo, ocrResult)
        }
    }
    val uploadStatus: MutableLiveData<Int> = activity.verifyViewModel.uploadStatus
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
        status = StatusEvent(EventOuterClass.StatusMessage.Status.Success),
        extras = mapOf("side" to (if (isFront) "front" else "back"), "IDType" to activity.idType.type)
    )
    // The local file is deleted last; a failure is only logged and never stops the flow.
    try {
        file.delete()
    } catch (e: Exception) {
        Timber.a.c(e)
    }
}
