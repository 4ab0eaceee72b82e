package com.briretia.paylater.moudle.kyc

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.paylater.EnumTypesHelper
import java.util.concurrent.atomic.AtomicBoolean

open class KycViewModel(
    private val deviceInfoService: DeviceInfoService,
    private val enumTypesHelper: EnumTypesHelper
) : BaseViewModel(), BaseKycInterface {

    override var arguments: Bundle? = null

    /**
     * A missing bundle and a missing key both count as not a new flow entry.
     */
    fun isNewFlowEntry() = arguments?.getBoolean("KYC_NEW_FLOW_ENTRY", false) ?: false

    override var userInfoForBuryPoint: UserInfoForBuryPoint? = null

    override var creditApplicationModules: List<CreditApplicationModule>? = null

    override var currentStep: Int = 0

    var identifier: String? = null

    /**
     * Starts with two zero entries rather than empty.
     */
    override var inProgress: List<Int> = arrayListOf(0,0)

    override val currentModule: CreditApplicationModule? get() = creditApplicationModules?.getOrNull(currentStep)

    /** The submit result holds the modules still to do as its first group. */
    override val nextModuleIndex: Int = 0

    /** The caller hears of the application once its last step is submitted. */
    override val shouldNotifyResult: Boolean get() = inProgress[0] == inProgress[1]

    override var enumType: String? = null

    override fun updateModules(modules: List<CreditApplicationModule>) {
        creditApplicationModules = modules
    }

    val requestInProgress = AtomicBoolean(false)

    private val liveData = MutableLiveData<List<KycResult>>()

    /**
     * The result is delivered through done, not through a return value.
     */
    suspend fun sendEvent(name: String, attributes: String?, done: (data: Any?) -> Unit) {
        deviceInfoService.uploadDeviceInfo(name, attributes) { done(null) }
    }


}
