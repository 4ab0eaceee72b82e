package com.briretia.core.service

/**
 * Values the app reads from remote configuration: [fetch] asks for new values, [activate] makes
 * the fetched ones current.
 */
interface IRemoteConfigService {
    fun fetch()

    fun activate()

    /** Share of transactions Sentry traces, from 0.0 to 1.0. */
    fun getTracesSampleRate(): Double

    /** "2" also reports ERROR events to Sentry; any other level only FATAL ones. */
    fun getFilterLevel(): String

    /** The diagnostic log's settings, a [config.LogConfig] as JSON. */
    fun getLogConfig(): String

    /** How long a merchant page waits with no page-load event before it reports its redirect chain. */
    val urlCollectionTimeoutSeconds: Long
}
