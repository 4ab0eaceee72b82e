/*
 * Stand-in for the app's Firebase Remote Config service: no remote configuration is to be had
 * here, so fetch and activate keep the in-app defaults, which are what the app reads.
 */
package firebase

import com.briretia.core.service.IRemoteConfigService

class FirebaseRemoteConfigService : IRemoteConfigService {
    private val defaults = mapOf(
        "traces_sample_rate" to "0.0",
        "filter_level" to "1",
        "log_config" to "{}",
        "url_collection_timeout_seconds" to "5",
    )
    private var active = defaults

    override fun fetch() {
    }

    override fun activate() {
        active = defaults
    }

    override fun getTracesSampleRate(): Double = active.getValue("traces_sample_rate").toDouble()

    override fun getFilterLevel(): String = active.getValue("filter_level")

    override fun getLogConfig(): String = active.getValue("log_config")

    override val urlCollectionTimeoutSeconds: Long
        get() = active.getValue("url_collection_timeout_seconds").toLong()
}
