package com.briretia.core.analytics

import database.EventDao

/** Hands EventTracker its event store; set through EventTracker.setEventDaoProvider. */
fun interface EventDaoProvider {
    fun getEventDao(): EventDao
}
