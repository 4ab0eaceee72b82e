package com.briretia.core.utils

import com.blankj.utilcode.util.Utils
import com.briretia.core.R

/** The environment the app talks to. */
object AppEnv {
    /** System property that overrides the base_url resource (e.g. to point at a local backend). */
    private const val BASE_URL_PROPERTY = "paylater.baseUrl"

    /** A release (non-debuggable) build talks to production. */
    fun isProduction(): Boolean = !AppConfig.isDebug

    /** Verbose tracking logs are written outside production only. */
    fun isLogEnabled(): Boolean = !isProduction()

    /** The backend base URL, ending in "/". */
    fun getBaseUrl(): String {
        val url = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: Utils.getApp().getString(R.string.base_url)
        return if (url.endsWith("/")) url else "$url/"
    }
}
