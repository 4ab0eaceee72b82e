package com.briretia.log_sdk

import timber.log.Timber

/** Reports a log record under a tag to the app's log pipeline (Timber's planted trees). */
object LogReporter {
    fun report(tag: String, content: String) {
        Timber.tag(tag).i(content)
    }
}
