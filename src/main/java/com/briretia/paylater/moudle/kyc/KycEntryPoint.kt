package com.briretia.paylater.moudle.kyc

import android.app.Activity
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo

/**
 * What the app component gives the KYC steps: the credit-application repository they submit
 * through, and the result handler of a step's screen.
 */
interface KycEntryPoint {
    fun processCreditApplicationRepo(): ProcessCreditApplicationRepo

    fun processKycResultHandle(activity: Activity): ProcessKycResultHandle
}
