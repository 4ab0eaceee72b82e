/*
 * Handles a successful photo upload for one ID side. It stores the returned path and URL on the
 * identity view model, merges any OCR result into the tracking user info, and posts a status that
 * decides whether the back step appears. It then logs a success event and deletes the local file.
 * The side and the file are fixed for each instance.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.view.View
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber
import java.io.File

internal class OcrCameraStyleOneFragmentUploadSuccess(
    private val fragment: OcrCameraStyleOneFragment,
    private val isFront: Boolean,
    private val file: File
) {
    suspend operator fun invoke(response: PhotoResponse?) {
        fragment.updateSideState(isFront)

        // A null response skips storing the path and URL, but the status, the event and the
        // deletion still run.
        if (response != null) {
            if (isFront) {
                fragment.verifyIdentityViewModel.setFrontPath(response.path)
                fragment.verifyIdentityViewModel.setFrontUrl(response.url)
            } else {
                fragment.verifyIdentityViewModel.setBackPath(response.path)
                fragment.verifyIdentityViewModel.setBackUrl(response.url)
            }
        }

        response?.ocrResult?.let { ocrResult ->
            Timber.a.a("ocrResult = $ocrResult")
            val point = fragment.kycViewModel.getBuryPointInfo()
            // When tracking info exists but has no user info, a fresh PersonalInfo is attached so
            // fillUserInfo writes into the stored object. When getBuryPointInfo returns null, the
            // new object is filled but not kept anywhere.
            val userInfo = point?.userInfo ?: PersonalInfo().also { newUserInfo ->
                fragment.kycViewModel.getBuryPointInfo()?.userInfo = newUserInfo
            }

            fragment.fillUserInfo(userInfo, ocrResult)
        }

        // Front done with the back still pending reveals the back step and posts INVISIBLE. Every
        // other case posts GONE.
        fragment.verifyIdentityViewModel.uploadStatus().postValue(
            if (isFront && fragment.idType.hasBack && !fragment.verifyIdentityViewModel.hasBackPhoto() && !fragment.verifyIdentityViewModel.isBackSkipped()) {
                // The back step is shown before the status is posted, so it is already visible
                // when observers react to INVISIBLE.
                fragment.showBackStep(true)
                View.INVISIBLE
            } else {
                View.GONE
            }
        )

        AnalyticsTracker.trackEvent(
            action = ActionOuterClass.Action.PhotoUploadResult,
            status = AnalyticsStatusMessage(
                EventOuterClass.StatusMessage.Status.Success
            ),
            customPropertiesMap = mapOf(
                "side" to if (isFront) "front" else "back",
                "IDType" to fragment.idType.type
            )
        )

        // An error while deleting the file is logged rather than ending the handler.
        try {
            file.delete()
        } catch (e: Exception) {
            Timber.a.c(e)
        }
    }
}
