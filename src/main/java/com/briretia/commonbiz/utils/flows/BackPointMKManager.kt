/*
 * The back points of the flows the user is in: the pages a flow returns to, newest last.
 */
package com.briretia.commonbiz.utils.flows

import android.app.Activity
import android.content.Intent

/**
 * A back point is a trampoline screen ([BackPointActivity]) put below a flow's first page: it opens
 * the page and stays beneath it, and closes when the user comes back to it, so that when the flow is
 * left the user is back where the flow was started. Five routes (`/path/BackPoint1Path` …
 * `BackPoint5Path`) let flows nest; each is taken by at most one flow.
 */
object BackPointMKManager {
    private val backPoints = mutableListOf<BackPointMode>()
    private var current: BackPointMode? = null

    /** The route of each back point. */
    enum class BackPointMode(val path: String) {
        FirstStep("/path/BackPoint1Path"),
        SecondStep("/path/BackPoint2Path"),
        ThirdStep("/path/BackPoint3Path"),
        FourthStep("/path/BackPoint4Path"),
        FifthStep("/path/BackPoint5Path");

        override fun toString(): String = path
    }

    /** A back point screen's hold on its [mode], given back with [release] when the screen finishes. */
    data class Session(val mode: BackPointMode)

    fun getBackPoints(): List<String> = synchronized(backPoints) { backPoints.map { it.path } }

    /** The newest back point, the one a flow returns to. */
    fun getMode(): BackPointMode? = getTopBackPoint()

    fun getTopBackPoint(): BackPointMode? = synchronized(backPoints) { backPoints.lastOrNull() }

    /** The back point the running flow was last started or returned through. */
    fun getCurrentBackPoint(): BackPointMode? = current

    /**
     * Puts the next free back point on top of [activity] and has it open [startIntent]; false when
     * all five are taken (the caller then opens the page itself).
     */
    fun startWithBackPoint(activity: Activity, startIntent: StartIntent): Boolean {
        val mode = synchronized(backPoints) {
            BackPointMode.values().firstOrNull { it !in backPoints }?.also { backPoints.add(it) }
        } ?: return false
        current = mode
        activity.startActivity(intentOf(activity, mode, startIntent))
        return true
    }

    /** The back point of [session] is free again. */
    fun release(session: Session) {
        synchronized(backPoints) { backPoints.remove(session.mode) }
        if (current == session.mode) current = getTopBackPoint()
    }

    private fun intentOf(activity: Activity, mode: BackPointMode, startIntent: StartIntent): Intent =
        Intent().setClassName(activity, CLASSES.getValue(mode)).putExtra("START_INTENT", startIntent)

    private val CLASSES = mapOf(
        BackPointMode.FirstStep to BackPoint1Activity::class.java.name,
        BackPointMode.SecondStep to BackPoint2Activity::class.java.name,
        BackPointMode.ThirdStep to BackPoint3Activity::class.java.name,
        BackPointMode.FourthStep to BackPoint4Activity::class.java.name,
        BackPointMode.FifthStep to BackPoint5Activity::class.java.name,
    )
}
