package com.briretia.core.analytics

import forward.EventForwarder

/**
 * Gives EventTracker the forwarder that also receives every tracked event; EventTracker holds
 * the provider only weakly. Null when nothing listens at the moment.
 */
fun interface EventForwarderProvider {
    fun getEventForwarder(): EventForwarder?
}
