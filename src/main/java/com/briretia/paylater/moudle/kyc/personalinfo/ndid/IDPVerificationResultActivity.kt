/*
 * The IDP verification result step of the KYC flow, which adds a success toast once Flutter
 * reports the step done.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.ndid

import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class IDPVerificationResultActivity : BaseFlutterKycActivity() {
    override fun onStepCompleted() {
        // The toast is shown after the flow moves on, even when the last step has already finished
        // the screen.
        super.onStepCompleted()
        ToastUtils.show(ResourceUtils.getString(R.string.kyc_idp_veirfication_successfully), ToastType.SUC)
    }
    override fun finishScreen() {
        finish()
    }
}
