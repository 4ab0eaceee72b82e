/*
 * Holds a set of configuration values decoded with kotlinx.serialization, mapping short JSON keys
 * to readable property names. Every property has a default, so a payload that omits a key still
 * decodes, and an empty object yields the all-default configuration. The state flags are plain
 * strings whose defaults are either "allowed" or "blocked", not booleans. Numeric defaults are
 * written as products, for example syncInterval is 60 * 60 * 24 * 7 = 604800 and
 * crashTrackerCacheInterval is 60 * 60 * 24 * 60 = 5184000. dataCenter is the only nullable field
 * and defaults to null.
 */
package network.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName fixes the descriptor's serial name independently of this Kotlin
 * package and class name, so moving or renaming the class leaves it unchanged. Likewise each
 * property's SerialName is its JSON key, so a Kotlin property can be renamed freely, but editing a
 * key string stops existing payloads from filling that field, which then silently takes its
 * default.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.network.config.ConfigResponse")
internal data class ConfigResponse(
    @SerialName("a_s") val appState: String = "allowed",
    @SerialName("i_s") val inAppState: String = "allowed",
    @SerialName("g_s") val geofenceState: String = "allowed",
    @SerialName("in_s") val pushAmpState: String = "blocked",
    @SerialName("d_t") val rttState: String = "blocked",
    @SerialName("p_f_s") val periodicFlushState: String = "allowed",
    @SerialName("s_log") val remoteLoggingState: String = "blocked",
    @SerialName("d_s_r_i") val dataSyncRetryInterval: Long = 30 * 60,
    @SerialName("p_f_t") val periodicFlushTime: Long = 60,
    @SerialName("e_b_c") val eventBatchCount: Int = 30,
    @SerialName("m_s_t") val pushAmpSyncDelay: Long = 60 * 60 * 3,
    @SerialName("b_e") val blackListedEvents: Set<String> = emptySet(),
    @SerialName("f_e") val flushEvents: Set<String> = emptySet(),
    @SerialName("u_a_c_t") val userAttributeCacheTime: Long = 60 * 60 * 12,
    @SerialName("b_uid_r") val blockUniqueIdRegex: Set<String> = emptySet(),
    @SerialName("dt_s_t") val rttSyncTime: Long = 60 * 60 * 3,
    @SerialName("s_i_d") val sessionInActiveDuration: Long = 30 * 60,
    @SerialName("src_ext") val sourceIdentifiers: Set<String> = emptySet(),
    @SerialName("log_level") val logLevel: String = "no_log",
    @SerialName("b_ua") val blackListedUserAttributes: Set<String> = emptySet(),
    @SerialName("c_s") val cardState: String = "blocked",
    @SerialName("in_st_s") val inAppsStatsLoggingState: String = "allowed",
    @SerialName("pt_w_o") val whitelistedOEMs: Set<String> = emptySet(),
    @SerialName("w_e") val whitelistedEvents: Set<String> = emptySet(),
    @SerialName("b_m_d_s_i") val backgroundModeDataSyncInterval: Long = 60 * 60 * 12,
    @SerialName("gzip") val gzipState: String = "blocked",
    @SerialName("r_c_s_i") val syncInterval: Long = 60 * 60 * 24 * 7,
    @SerialName("r_a_b_m_r_c") val reportAddMaxRetryCount: Int = 1000,
    @SerialName("a_c_i_s") val isInstantAppCloseSyncEnabled: String = "blocked",
    @SerialName("a_c_d_s_i") val delayedAppCloseSyncInterval: Long = 3,
    @SerialName("u_i_s") val userIdentifiers: Set<String> = emptySet(),
    @SerialName("ce_kmm") val conditionEvaluatorKmmState: String = "blocked",
    @SerialName("cr_trk") val crashTrackerStatus: String = "allowed",
    @SerialName("cr_c_t") val crashTrackerCacheInterval: Long = 60 * 60 * 24 * 60,
    @SerialName("pg_b_o") val gifBlackListedOEMs: Map<String, Int> = emptyMap(),
    @SerialName("ac_s") val accessibilityStatus: String = "blocked",
    @SerialName("b_da") val blackListedDeviceAttributes: Set<String> = emptySet(),
    @SerialName("dc") val dataCenter: String? = null,
    @SerialName("p_u_a_c_t") val portfolioUserAttributeCacheTime: Long = 60 * 60 * 12,
    @SerialName("p_b_ua") val portfolioBlacklistedUserAttribute: Set<String> = emptySet()
)
