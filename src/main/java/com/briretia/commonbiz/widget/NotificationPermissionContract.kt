package com.briretia.commonbiz.widget

import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.ViewState

/** The notification-permission sheet keeps no state of its own: its mode comes from its arguments. */
class NotificationPermissionState : ViewState

/** What the notification-permission sheet asks of its view model. */
sealed class NotificationPermissionAction : UiAction {
    /** Turn the promotion notifications on or off at the backend. */
    data class TogglePromotionAction(val enabled: Boolean) : NotificationPermissionAction()
}
