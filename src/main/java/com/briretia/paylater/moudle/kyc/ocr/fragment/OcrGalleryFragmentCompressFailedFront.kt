/*
 * Front-side counterpart of the back compression handler. It clears the front photo, moves the
 * views to state 9, toasts the error message and logs a failed upload result tagged with side
 * front and the ID type.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.credit.ui.camera.ImageCompressException
import proto.ActionOuterClass
import proto.EventOuterClass

internal object OcrGalleryFragmentCompressFailedFront {

    fun execute(fragment: OcrGalleryFragment, e: Throwable) {
        fragment.clearFrontPhoto()
        fragment.updateViewsForState(9)
        ToastUtils.show(e.message, ToastType.FAIL)
        // An ImageCompressException reports its code, and other throwables report their message.
        AnalyticsTracker.track(ActionOuterClass.Action.PhotoUploadResult, statusMessage = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Failure, if (e is ImageCompressException) e.code.toString() else e.message), params = mapOf("side" to "front", "IDType" to fragment.idType.type))
    }
}
