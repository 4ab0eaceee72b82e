/*
 * Base view model for the KYC steps. It holds the state that BaseKycInterface declares: screen
 * arguments, user info, credit application modules, selected indices (starting as two zeros), an
 * entry point and the current step, plus an in-progress flag kept in an AtomicBoolean.
 * collectDeviceInfo passes its source, payload and action straight to the device info service.
 */
package com.briretia.paylater.moudle.kyc

import android.os.Bundle
import androidx.lifecycle.b0_2
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService
import com.briretia.paylater.EnumTypesHelper
import java.util.concurrent.atomic.AtomicBoolean

open class BaseKycViewModel(
    private val deviceInfoService: DeviceInfoService,
    private val enumTypesHelper: EnumTypesHelper
) : BaseViewModel(), BaseKycInterface {
    private val creditResult = b0_2<CreditApplicationResult>()
    override val inProgress: AtomicBoolean = AtomicBoolean(false)
    override var arguments: Bundle? = null
    override var userInfo: UserInfoForBuryPoint? = null
    override var modules: List<CreditApplicationModule>? = null
    override var selectedIndices: ArrayList<Int> = arrayListOf(0, 0)
    override var entryPoint: String? = null
    override var currentStep: Int = 0

    /**
     * This is false both when arguments is null and when the KYC_NEW_FLOW_ENTRY key is missing.
     */
    val isKycNewFlowEntry: Boolean
        get() = arguments?.getBoolean("KYC_NEW_FLOW_ENTRY", false) ?: false

    override suspend fun collectDeviceInfo(source: String, analyticsPayload: String?, action: suspend () -> Unit) {
        deviceInfoService.collectInfo(source, analyticsPayload, action)
    }
}
