package com.briretia.paylater.moudle.main.ui.settings

import android.content.Intent
import com.briretia.core.events.LogoutEvent
import timber.log.Timber

internal fun CommonSettingsViewModel.logoutComplete() {
    sendEvent(SettingsEvent.Loading(false))
    sc.c_2.c().k(LogoutEvent())
    // Runs after LogoutEvent is posted, so that post happens while the session still exists.
    clearSession()
    val path = "/path/NewHomeGuideActivity"
    Timber.a.b("navigator $path")
    // Start the guide screen as a fresh task, dropping the current back stack
    H0.a_2.d().a(path).withFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    ).navigation()
}
