/*
 * On a successful user fetch, turns loading off first and then signals Done.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.user.UserInfo

internal fun CommonSettingsViewModel.fetchUserSuccess(user: UserInfo) {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(SettingsEvent.Done)
}
