package com.briretia.paylater

import com.blankj.utilcode.util.Utils
import com.briretia.core.analytics.EventTracker
import com.briretia.core.analytics.events.UserExceptionStatusEvent
import database.SqliteEventDao
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * The application: its component injects it before BaseApplication starts the libraries, and it
 * receives the user-exception events that API errors post.
 */
class PaylaterApp : PaylaterAppBase() {
    override fun onCreate() {
        instance = this
        // utilcode starts itself from its manifest entry, which this build does not merge.
        Utils.init(this)
        EventTracker.setEventDaoProvider { SqliteEventDao(this) }
        super.onCreate()
    }

    @Subscribe
    fun onUserExceptionStatus(event: UserExceptionStatusEvent) {
        Timber.w("user exception status %s: %s", event.exceptionStatus, event.msg)
    }

    companion object {
        private lateinit var instance: PaylaterApp

        @JvmStatic
        fun getInstance(): PaylaterApp = instance
    }
}
