package com.briretia.core.utils

import com.blankj.utilcode.util.AppUtils

/** Build facts of the running app. */
object AppConfig {
    /** True for a debuggable build (the manifest's android:debuggable). */
    val isDebug: Boolean
        get() = AppUtils.isAppDebug()

    /** The build type: "debug" for a debuggable build, else "release". */
    val buildType: String
        get() = if (isDebug) "debug" else "release"

    /** A release build: not debuggable. */
    fun isRelease(): Boolean = !isDebug
}
