package com.briretia.quavivel.service

import com.quavivel.android.sdk.platform.api.EventService

/** Hands each event the mini-app SDK reports to the listener the app set; none set drops it. */
class QuavivelEventService : EventService {
    private var listener: ((String, Map<String, Any?>) -> Unit)? = null

    fun setEventListener(listener: (String, Map<String, Any?>) -> Unit) {
        this.listener = listener
    }

    override fun onEvent(eventName: String, params: Map<String, Any?>) {
        listener?.invoke(eventName, params)
    }
}
