package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils

// Shows a toast when face detection on the picked photo failed
internal object OcrGalleryFragmentInitData6 : (Boolean) -> Unit {

    /**
     * Does nothing when the flag is false; it never clears photos or logs analytics.
     */
    override fun invoke(detectFailed: Boolean) {
        if (detectFailed) {
            ToastUtils.show(ResourceUtils.getString(R.string.face_not_detected), ToastType.FAIL)
        }
    }
}
