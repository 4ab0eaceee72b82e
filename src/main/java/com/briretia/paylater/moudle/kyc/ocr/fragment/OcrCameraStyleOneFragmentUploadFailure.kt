/*
 * Handles a failed photo upload for one ID side. It refreshes that side's state, posts a failure
 * status specific to the side, shows a blocking error popup, records a failure analytics event,
 * then deletes the captured file. The side and the file are fixed at construction, so each
 * instance serves one upload attempt.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup
import com.briretia.commonbiz.R
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber
import java.io.File

internal class OcrCameraStyleOneFragmentUploadFailure(
    private val fragment: OcrCameraStyleOneFragment,
    private val isFront: Boolean,
    private val file: File
) {
    suspend operator fun invoke(throwable: Throwable, code: String?, message: String?) {
        // Posts 3 for the front and 7 for the back, so observers of uploadStatus can tell the
        // sides apart by these values.
        fragment.updateSideState(isFront)
        // Upload status of the failed side
        fragment.verifyIdentityViewModel.uploadStatus()
            .postValue(if (isFront) 3 else 7)
        fragment.setUploading()

        // The server message wins over the generic string. The popup can't be cancelled, so the
        // user must tap OK, which does nothing further.
        CommonPopup.Builder(fragment.requireContext())
            .setMessage(message ?: ResourceUtils.getString(R.string.ocr_upload_failed))
            .setConfirmText(ResourceUtils.getString(R.string.ok))
            .setPopupName("ApplicationError")
            .setCancelable(false)
            .setOnConfirm { }.show(fragment.requireContext())

        AnalyticsTracker.trackEvent(
            action = ActionOuterClass.Action.PhotoUploadResult,
            status = AnalyticsStatusMessage(
                EventOuterClass.StatusMessage.Status.Failure,
                message,
                code,
            ),
            customPropertiesMap = mapOf(
                "side" to if (isFront) "front" else "back",
                "IDType" to fragment.idType.type
            )
        )

        // Deletion comes last, so the popup and the event are still sent if it fails. Errors are
        // logged, not rethrown.
        try {
            file.delete()
        } catch (e: Exception) {
            Timber.a.c(e)
        }
    }
}
