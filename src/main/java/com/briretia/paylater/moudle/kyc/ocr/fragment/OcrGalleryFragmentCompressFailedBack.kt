/*
 * Handles a failed back-photo compression on the main thread. It drops the stored back photo,
 * moves the views to state 10, shows the error message as a toast and records a failed upload
 * result for the back side.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.credit.ui.camera.ImageCompressException
import proto.ActionOuterClass
import proto.EventOuterClass

internal object OcrGalleryFragmentCompressFailedBack {

    fun execute(fragment: OcrGalleryFragment, e: Throwable) {
        fragment.clearBackPhoto()
        fragment.updateViewsForState(10)
        ToastUtils.show(e.message, ToastType.FAIL)
        // The status text is the error code for an ImageCompressException and the plain message,
        // which may be null, for any other throwable.
        AnalyticsTracker.track(ActionOuterClass.Action.PhotoUploadResult, statusMessage = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Failure, if (e is ImageCompressException) e.code.toString() else e.message), params = mapOf("side" to "back", "IDType" to fragment.idType.type))
    }
}
