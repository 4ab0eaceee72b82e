package com.moengage.core.internal.model.data

import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import integration.IntegrationMeta
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import app.device.request.DeviceTrackingPreference

@Serializable
internal data class ReportSyncMeta(
    /**
     * Batch identifier for the current batch being synced.
     */
    var bid: String? = null,
    /**
     * Timestamp representing the client-side time when the request was generated.
     */
    @SerialName("request_time")
    var requestTime: String? = null,
    @SerialName("b_num")
    val batchNumber: Long = -1,
    val source: List<SourceMeta> = emptyList(),
    val session: SessionMeta? = null,
    @SerialName("dev_pref")
    val devicePreferences: DeviceTrackingPreference? = null,
    val integratedModules: Map<String, String>? = null,
    val integrations: List<IntegrationMeta>? = null,
    /**
     * Feature-usage map for the SDK components included in this payload.
     */
    @SerialName("featuresUsage")
    val featureUsage: Map<String, String>? = null,
    @SerialName("appState")
    var applicationState: String? = null,
    @SerialName("t_p")
    var triggerPoint: ReportSyncTriggerPoint? = null,
    @SerialName("r_c")
    var retryCount: Int? = null,
    @SerialName("r_r")
    var retryReason: String? = null,
    @SerialName("l_b")
    var lastFailedBatch: JsonObject? = null,
)
