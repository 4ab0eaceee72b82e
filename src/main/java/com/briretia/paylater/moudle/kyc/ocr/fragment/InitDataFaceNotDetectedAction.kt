/*
 * Callback that, when passed true, shows a failure toast with the face_not_detected string; when
 * passed false, it does nothing.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.commonbiz.R
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.ResourceUtils

object InitDataFaceNotDetectedAction : (Boolean) -> Unit {
    override fun invoke(detectFailed: Boolean) {
        if (detectFailed) {
            ToastUtils.showToast(ResourceUtils.getString(R.string.face_not_detected), ToastType.FAIL)
        }
    }
}
