package com.briretia.paylater.moudle.kyc

import android.app.Activity
import com.briretia.biometrics.LivenessServiceImpl
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo

/**
 * What the app component gives the KYC steps: the credit-application repository they submit
 * through, the result handler of a step's screen, and the liveness SDK service.
 */
interface KycEntryPoint {
    fun processCreditApplicationRepo(): ProcessCreditApplicationRepo

    fun processKycResultHandle(activity: Activity): ProcessKycResultHandle

    fun livenessService(): LivenessServiceImpl
}
