/*
 * After a photo upload fails, clears that side's flag, posts a failed status, shows a
 * non-cancelable error popup, logs a failure event tagged with side and ID type, then deletes the
 * local file.
 */
package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup
import java.io.File
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

// Resets the upload state and shows the error after a failed photo upload.
internal suspend fun handleUploadFailure(
    activity: VerifyIdentityActivity,
    isFront: Boolean,
    file: File,
    code: String?,
    message: String?
) {
    activity.clearPhotoFlagOnResult(isFront)
    // Status 3 is posted for the front side and 7 for the back.
    activity.verifyViewModel.photoStatus.postValue(if (isFront) 3 else 7)
    activity.setUploadingState()
    // A null message falls back to the generic upload-failed text, and the confirm listener is
    // empty.
    CommonPopup.Builder(activity)
        .setContent(message ?: ResourceUtils.getString(R.string.ocr_upload_failed))
        .setConfirmText(ResourceUtils.getString(R.string.ok))
        .setModuleName("ApplicationError")
        .setCancelable(false)
        .setOnConfirmListener {}
        .show(activity)
    AnalyticsTracker.trackAction(
        ActionOuterClass.Action.PhotoUploadResult,
        status = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Failure, message, code),
        extras = mapOf("side" to (if (isFront) "front" else "back"), "IDType" to activity.idType.type)
    )
    try {
        // Deletion errors are only logged, so cleanup cannot abort the handler.
        file.delete()
    } catch (e: Exception) {
        Timber.e(e)
    }
}
