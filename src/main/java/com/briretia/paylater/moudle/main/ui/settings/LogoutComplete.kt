package com.briretia.paylater.moudle.main.ui.settings

import android.content.Intent
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.events.LogoutEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

internal fun CommonSettingsViewModel.logoutComplete() {
    sendEvent(SettingsEvent.Loading(false))
    EventBus.getDefault().post(LogoutEvent())
    // Runs after LogoutEvent is posted, so that post happens while the session still exists.
    clearSession()
    val path = "/path/NewHomeGuideActivity"
    Timber.d("navigator $path")
    // Start the guide screen as a fresh task, dropping the current back stack
    ARouter.getInstance().build(path).withFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    ).navigation()
}
