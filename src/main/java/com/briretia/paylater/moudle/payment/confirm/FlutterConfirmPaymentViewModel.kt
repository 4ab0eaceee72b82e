/*
 * Holds the repositories, saved state and device info service for a payment confirmation screen,
 * and exposes a location fetch timeout taken from global config.
 */
package com.briretia.paylater.moudle.payment.confirm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.user.UserRepo
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService
import com.briretia.paylater.challenge.ChallengeRepo
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import kotlinx.coroutines.launch

class FlutterConfirmPaymentViewModel(
    private val paymentRepo: PaymentRepo,
    private val userRepo: UserRepo,
    private val challengeRepo: ChallengeRepo,
    private var deviceInfoService: DeviceInfoService,
    private val savedStateHandle: SavedStateHandle,
    globalConfigUtil: GlobalConfigUtil,
) : BaseViewModel() {

    /**
     * Falls back to 5 * 1000 = 5000 when the global config is null or its locationFetchTimeout is
     * null.
     */
    val locationFetchTimeout = globalConfigUtil.getGlobalConfig()?.locationFetchTimeout ?: 5 * 1000

    /**
     * A null eventType is replaced by the default scene event type. The upload runs in
     * viewModelScope, so it is cancelled when this view model is cleared.
     */
    private fun uploadDeviceData(eventType: String?, eventId: String) {
        viewModelScope.launch {
            deviceInfoService.uploadDeviceInfo(
                eventType ?: DeviceInfoService.SceneEvent.defaultEventType(),
                eventId,
            )
        }
    }
}
