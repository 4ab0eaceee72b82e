/*
 * Sends a user's promotion-notification toggle to the server. processAction routes the toggle
 * action to a background coroutine that builds a preference request, calls the service made by the
 * injected factory, and shows a success toast. No view state is updated here.
 */
package com.briretia.commonbiz.widget

import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.PreferenceRequest
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import com.briretia.core.network.ApiFactory

class NotificationPermissionViewModel(private val apiFactory: ApiFactory) :
    AbstractMviViewModel<NotificationPermissionState, NotificationPermissionAction, UiEvent>(NotificationPermissionState()) {

    private fun togglePromotionPreference(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The request must finish even if the screen is closed meanwhile
            withContext(NonCancellable) {
                // The flow is cold, so the request only runs once collect() is called at the end;
                // without that call nothing would be sent.
                flow {
                    val request = PreferenceRequest(
                        type = "PROMOTION",
                        enabled = enabled
                    )
                    // A new service instance is requested from the factory on every toggle.
                    val response = apiFactory.create(ApiService::class.java).updatePreference(request)
                    emit(response)
                }
                    .asResource()
                    .onSuccess {
                        if (enabled) {
                            ToastUtils.show(StringUtils.getString(R.string.turn_on_all_toast), ToastType.SUC)
                        }
                    }
                    .collect()
            }
        }
    }

    /**
     * Only the toggle action is handled, and its enabled value is passed through unchanged.
     */
    override fun processAction(uiAction: UiAction) {
        when (val action = uiAction as NotificationPermissionAction) {
            is NotificationPermissionAction.TogglePromotionAction -> togglePromotionPreference(action.enabled)
        }
    }

}
