/*
 * Runs on the main thread when the compressed front photo has no detectable face. It discards that
 * photo and resets the views to state 9, the same state the front compression failure uses.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.credit.ui.camera.ImageErrorCode
import proto.ActionOuterClass
import proto.EventOuterClass

internal object OcrGalleryFragmentFaceNotFound {

    fun execute(fragment: OcrGalleryFragment) {
        fragment.clearFrontPhoto()
        fragment.updateViewsForState(9)
        ToastUtils.show(ResourceUtils.getString(R.string.face_not_detected), ToastType.FAIL)
        // Unlike the compression handlers, the status here is always the FACE_NOT_FOUND code,
        // since no exception is involved.
        AnalyticsTracker.track(ActionOuterClass.Action.PhotoUploadResult, statusMessage = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Failure, ImageErrorCode.FACE_NOT_FOUND.toString()), params = mapOf("side" to "front", "IDType" to fragment.idType.type))
    }
}
