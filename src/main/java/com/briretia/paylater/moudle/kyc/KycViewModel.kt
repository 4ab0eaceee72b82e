package com.briretia.paylater.moudle.kyc

import android.os.Bundle
import androidx.lifecycle.D_2
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService
import com.briretia.paylater.EnumTypesHelper
import java.util.concurrent.atomic.AtomicBoolean

open class KycViewModel(
    private val deviceInfoService: DeviceInfoService,
    private val enumTypesHelper: EnumTypesHelper
) : BaseViewModel(), BaseKycInterface {

    override var bundle: Bundle? = null

    /**
     * A missing bundle and a missing key both count as not a new flow entry.
     */
    fun isNewFlowEntry() = bundle?.getBoolean("KYC_NEW_FLOW_ENTRY", false) ?: false

    override var userInfo: UserInfoForBuryPoint? = null

    override var modules: List<Any?>? = null

    override var index: Int = 0

    override var identifier: String? = null

    /**
     * Starts with two zero entries rather than empty.
     */
    override var items: ArrayList<Int?> = arrayListOf(0,0)

    override val requestInProgress = AtomicBoolean(false)

    private val liveData = D_2<List<KycResult>>()

    /**
     * The result is delivered through done, not through a return value.
     */
    override suspend fun sendEvent(name: String, attributes: String?, done: (data: Any?) -> Unit) {
        deviceInfoService.collectDeviceInfo(name, attributes, done)
    }


}
