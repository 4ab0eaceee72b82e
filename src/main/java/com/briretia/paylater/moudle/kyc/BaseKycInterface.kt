package com.briretia.paylater.moudle.kyc

import android.os.Bundle
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint

/**
 * What a KYC step's view model tells ProcessKycResultHandle about the application it submits: the
 * modules of the flow and the one being submitted, the step pair (submitted step, last step), the
 * flow's arguments and its analytics user info.
 */
interface BaseKycInterface {
    val userInfoForBuryPoint: UserInfoForBuryPoint?
    val currentStep: Int
    val currentModule: CreditApplicationModule?
    val creditApplicationModules: List<CreditApplicationModule>?
    /** [0] the step submitted, [1] the flow's last step: equal when this submit ends the flow. */
    val inProgress: List<Int>
    /** Which module group of the submit result holds the next modules. */
    val nextModuleIndex: Int
    val arguments: Bundle?
    /** Whether the caller (reference_id) is told the result. */
    val shouldNotifyResult: Boolean
    /** The enumeration type the next module's options need. */
    val enumType: String?

    fun updateModules(modules: List<CreditApplicationModule>)
}
