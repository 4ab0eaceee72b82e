/*
 * Records user analytics events and uploads them in batches: each event goes to an analytics SDK,
 * an optional forwarder, a log reporter and a local event table. trackEvent builds a protobuf
 * Event from page, action, status and extra data, while uploadEvent takes a ready Event and
 * attaches the latest key frame. Both paths end in tryUploadEvent, which stores a row and, unless
 * throttled, starts an upload job. That job groups stored rows by user, app version and project,
 * posts each group as one EventPackage, and deletes the rows only after a successful response.
 * setEventDaoProvider must run before getInstance is first called, because the constructor reads
 * that provider.
 */
package com.briretia.core.analytics

import android.os.Bundle
import api.EventApi
import com.briretia.core.dao.entity.EventEntity
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.log_sdk.LogReporter
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.DeviceUtils
import database.EventDao
import di.EntryPointLookup
import forward.EventForwarder
import java.lang.ref.WeakReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import processor.ActionFieldProcessor
import processor.DefaultFieldProcessor
import processor.EventProcessorChain
import processor.ExtraFieldProcessor
import processor.LocationFieldProcessor
import processor.StatusFieldProcessor
import processor.TargetFieldProcessor
import processor.TimestampFieldProcessor
import proto.ActionOuterClass.Action
import proto.EventOuterClass
import proto.EventOuterClass.Event
import proto.EventOuterClass.StatusMessage
import proto.Page
import timber.log.Timber
import tracking.AnalyticsEntryPoint

/**
 * Process-wide singleton reached through getInstance; it holds the user, link, referrer and
 * last-page state that every built event and upload reads.
 */
class EventTracker private constructor() {
    /**
     * Built on first use, which happens only when forwardToLogSdk finds a matching action.
     */
    private val eventProcessorLazy: Lazy<EventProcessorChain> = kotlin.lazy { createEventProcessor() }
    /**
     * Resolved on first access; init already reads analyticsSdk, so the lookup happens while the
     * singleton is being constructed.
     */
    private val analyticsSdkLazy: Lazy<AnalyticsEntryPoint> = kotlin.lazy {
        createAnalyticsSdk()
    }
    val eventRepository: EventDao
    val batchEventTracker: ServiceCreator
    /**
     * Throttle window of 15 s in production and 3 s otherwise; a non-forced event stored within
     * this window after lastUploadTime starts no upload.
     */
    private val uploadIntervalMs = if (AppEnv.isProduction()) 15 * 1000L else 3 * 1000L
    /**
     * Wait inside uploadEvents between reading the table and sending any group: 5 s in production,
     * 1 s otherwise.
     */
    private val batchDelayMs = if (AppEnv.isProduction()) 5 * 1000L else 1 * 1000L

    fun getLinkType(): String? {
        return linkType
    }

    fun getLinkId(): String? {
        return linkId
    }

    fun getUserId(): String? {
        return userId
    }

    /** The market the events are reported for (the country's region code, such as ID). */
    fun getVenture(): String = com.briretia.core.bridge.BridgeManager.getInstance().getAppConfig().getCountryCode()

    /** This app run's analytics session: one id from the first event to the process's end. */
    fun getSessionId(): String = sessionId

    private val sessionId = java.util.UUID.randomUUID().toString()

    fun getReferrerInfo(): EventOuterClass.ReferrerDeviceInfo? {
        return referrerInfo
    }

    /**
     * Set through setLinkId and setLinkType; buildEvent adds both as extras only when both are
     * non-empty.
     */
    private var linkId: String? = null
    private var linkType: String? = null
    private var userId: String? = null
    private var phoneMd5: String? = null
    /**
     * Added to each built event as the referenceId extra when non-empty.
     */
    private var referenceId: String? = null
    /**
     * When non-null, copied into the device info of every package sent by uploadEvents.
     */
    private var referrerInfo: EventOuterClass.ReferrerDeviceInfo? = null

    /**
     * Written by the upload coroutine after a successful group and read by tryUploadEvent on the
     * main thread.
     */
    @Volatile
    private var lastUploadTime: Long = 0L
    /**
     * Handle of the latest upload; starting a new upload cancels one that is still active.
     */
    private var uploadJob: Deferred<Unit>? = null

    @Volatile
    private var lastPageTime = 0L

    /**
     * Written by trackEvent after each event is built, and read by buildEvent to add the lastPage
     * extra to page events.
     */
    @Volatile
    private var lastPageShowId: String? = null

    @Volatile
    private var lastPageName: Page.PageName? = null
    /**
     * Version stored with every trackEvent row; uploadEvent may pass another version, which then
     * forms its own upload group.
     */
    private val appVersion = DeviceInfoUtils
        .getAppVersion(Utils.getApp())

    /**
     * Grouping key for stored rows. Rows that differ in any field are sent in separate packages,
     * and a null userId or projectName forms its own group.
     */
    data class GroupByKey(
        val userId: String?,
        val appVersion: String,
        val projectName: String?,
    )

    private fun groupKeyOf(entity: EventEntity): GroupByKey {
        return GroupByKey(
            userId = entity.userId,
            appVersion = entity.appVersion,
            projectName = entity.projectName,
        )
    }

    /**
     * Reads the lateinit eventDaoProvider, so construction throws if setEventDaoProvider has not
     * been called yet. The four device user properties are set once here.
     */
    init {
        eventRepository = eventDaoProvider.getEventDao()
        batchEventTracker = ServiceCreator(Utils.getApp())
        analyticsSdk.analyticsTracker().setUserProperty("advertising_id", DeviceInfoUtils.getAdvertisingId())
        analyticsSdk.analyticsTracker().setUserProperty("device_id", DeviceInfoUtils.getDeviceId())
        analyticsSdk.analyticsTracker().setUserProperty("device_model", DeviceInfoUtils.getDeviceModel())
        analyticsSdk.analyticsTracker().setUserProperty("os_version", DeviceInfoUtils.getOsVersion())
    }

    /**
     * Runs on the main dispatcher. A null userId is stored as an empty string, and any error is
     * logged, not thrown.
     */
    private fun tryUploadEvent(
        event: Event,
        immediately: Boolean,
        version: String,
        projectName: String? = null,
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            val throwable = runCatching {
                val pendingUpload = EventEntity(
                    0L,
                    event,
                    version,
                    userId ?: "",
                    projectName,
                )

                // The row is inserted before the throttle check, so the event stays stored even
                // when no upload starts. It remains until a later successful upload deletes it.
                eventRepository.insert(pendingUpload)

                // Example: with uploadIntervalMs 15000 and lastUploadTime 100000, an event at
                // 110000 gives 10000 ≤ 15000 and stops here, while an event at 116000 goes on.
                // While lastUploadTime is still 0, every event passes.
                if (!immediately && System.currentTimeMillis() - lastUploadTime <= uploadIntervalMs) {
                    return@launch
                }

                lastPageTime = System.currentTimeMillis()

                // uploadEvents sleeps batchDelayMs before sending, so an event arriving during
                // that sleep cancels the waiting job. A burst of events therefore ends in one job
                // that sends every stored row.
                if (uploadJob?.isActive == true) {
                    uploadJob?.cancel()
                }
                // The job runs as a child of this launch; its own runCatching logs failures so
                // they never reach the outer handler.
                uploadJob = async {
                    runCatching { getInstance().uploadEvents() }
                        .onFailure { t -> Timber.e(t) }
                    Unit
                }
            }

            throwable.onFailure { t -> Timber.e(t) }
        }
    }

    private suspend fun uploadEvents() {
        val localEvents = eventRepository.getAll()

        // An empty table ends the upload with no delay and no request.
        if (localEvents.isEmpty()) {
            return
        }

        // 按多字段复合键分组，userId 允许 null
        val eventsGroup = localEvents.groupBy(::groupKeyOf)

        // 防抖
        delay(batchDelayMs)

        // Each group gets its own device info and its own request. An exception stops this loop,
        // so later groups wait for the next upload.
        eventsGroup.entries.forEach { (key, eventsInGroup) ->

            val deviceInfoBuilder = EventOuterClass.DeviceInfo.newBuilder()
                .setOsType(EventOuterClass.DeviceInfo.OSType.Android)
                .setAdvertisingId(DeviceInfoUtils.getAdvertisingId())
                .setDeviceId(DeviceInfoUtils.getDeviceId())
                .setAppVersion(key.appVersion)
                .setOsVersion(DeviceInfoUtils.getOsVersion())
                .setModel(DeviceUtils.getModel())
                .setProjectName(key.projectName ?: "aaclub_flutter_app")
            // The referrer fields are logged only when logging is enabled.
            referrerInfo?.let {
                deviceInfoBuilder.setReferrerInfo(it)
                if (AppEnv.isLogEnabled()) {
                    logDebug(">>> referrerInfo.userId = ${deviceInfoBuilder.referrerInfo.userId}")
                    logDebug(">>> referrerInfo.deviceId = ${deviceInfoBuilder.referrerInfo.deviceId}")
                    logDebug(
                        ">>> referrerInfo.advertisingId = ${deviceInfoBuilder.referrerInfo.advertisingId}",
                    )
                    logDebug(">>> referrerInfo.targetId = ${deviceInfoBuilder.referrerInfo.targetId}")
                    logDebug(">>> referrerInfo.type = ${deviceInfoBuilder.referrerInfo.type}")
                    logDebug(
                        ">>> referrerInfo.appsflyerId = ${deviceInfoBuilder.referrerInfo.appsflyerId}",
                    )
                    logDebug(">>> referrerInfo.installTime = ${deviceInfoBuilder.referrerInfo.installTime}")
                }
            }
            deviceInfoBuilder.setUserId(key.userId)

            if (AppEnv.isLogEnabled()) {
                logDebug(">>> device.userId = ${deviceInfoBuilder.userId}")
                logDebug(">>> device.deviceId = ${deviceInfoBuilder.deviceId}")
                logDebug(">>> device.advertisingId = ${deviceInfoBuilder.advertisingId}")
                logDebug(">>> device.osType = ${deviceInfoBuilder.osType}")
                logDebug(">>> device.osVersion = ${deviceInfoBuilder.osVersion}")
                logDebug(">>> device.model = ${deviceInfoBuilder.model}")
                logDebug(">>> device.appVersion = ${deviceInfoBuilder.appVersion}")
            }

            // The package timestamp is the send time, while each event keeps the time at which it
            // was built.
            val eventPackage = EventOuterClass.EventPackage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setDevice(deviceInfoBuilder)
                .addAllEvents(eventsInGroup.map { entity -> entity.event })
                .build()

            if (AppEnv.isLogEnabled()) {
                logDebug("EventPackage events count = ${eventsInGroup.size}")
            }

            val eventApi = batchEventTracker.create(EventApi::class.java)
            val response = eventApi
                .uploadEventPackage(eventPackage)

            // Only a successful response deletes the group's rows and resets the throttle clock;
            // on failure the rows stay for the next attempt.
            if (response.isSuccessful) {
                lastUploadTime = System.currentTimeMillis()
                eventRepository.delete(eventsInGroup)
            }
        }
    }

    private fun createAnalyticsSdk(): AnalyticsEntryPoint {
        return EntryPointLookup.get(Utils.getApp(), AnalyticsEntryPoint::class.java)
    }

    /**
     * A location page is always set, even an empty one when locationInfo is null; target and
     * status are set only when given. Extras are written in this order: link, referenceId,
     * lastPage, then the caller's map. A caller key that repeats an earlier key therefore replaces
     * its value.
     */
    private fun buildEvent(
        action: Action,
        locationInfo: PageInfo?,
        targetInfo: PageInfo?,
        actionCallback: ActionCallback?,
        extra: Map<String, String?>?,
    ): Event {
        if (AppEnv.isLogEnabled()) {
            logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>")
            logDebug("action: ${action.name}")
            logDebug("location: ${locationInfo?.pageName?.name}")
            locationInfo?.params?.forEach {
                logDebug("location_${it.key}: ${it.value}")
            }
            targetInfo?.let {
                logDebug("target: ${it.pageName.name}")
            }
            actionCallback?.let {
                logDebug("status: ${it.status.name} - ${it.errorCode} - ${it.errorMessage}")
            }
            extra?.forEach {
                logDebug("extra: ${it.key} - ${it.value}")
            }
            logDebug("<<<<<<<<<<<<<<<<<<<<<<<<<<")
        }

        val locationPage = EventOuterClass.Page.newBuilder()
        locationInfo?.pageName?.let { locationPage.setPageName(it) }

        locationInfo?.params?.let {
            locationPage.putAllParams(it)
        }

        val targetPage = targetInfo?.let {
            val pageBuilder = EventOuterClass.Page.newBuilder().setPageName(it.pageName)
            it.params?.let { param ->
                pageBuilder.putAllParams(param)
            }
            pageBuilder
        }

        // A null message or code is stored as an empty string, because protobuf string setters do
        // not accept null.
        val statusMessage = actionCallback?.let {
            StatusMessage.newBuilder()
                .setStatus(it.status)
                .setErrorMessage(it.errorMessage ?: "")
                .setErrorCode(it.errorCode ?: "")
        }

        val eventBuilder = Event.newBuilder()
            .setLocation(locationPage)
            .setAction(action)
            .setTimestamp(System.currentTimeMillis())

        statusMessage?.let {
            eventBuilder.setStatus(statusMessage)
        }

        if (!linkId.isNullOrEmpty() && !linkType.isNullOrEmpty()) {
            eventBuilder.putExtra("linkId", linkId)
            eventBuilder.putExtra("linkType", linkType)
        }

        if (!referenceId.isNullOrEmpty()) {
            eventBuilder.putExtra("referenceId", referenceId)
        }

        // 流转事件添加前一个页面的地址
        if (action.name == "PageEvent" && lastPageShowId != null && lastPageName != null) {
            // trackEvent updates the last page only after buildEvent returns, so this holds the
            // previous page. Example: show id "a1" on page Home gives "a1,Home".
            eventBuilder.putExtra(
                "lastPage",
                "${lastPageShowId},${lastPageName?.name}",
            )
        }

        // Entries with null values are dropped; for example {"x" to "1", "y" to null} adds only
        // x=1.
        if (extra != null) {
            val nonNullValues = extra.mapNotNull { entry ->
                entry.value?.let { entry.key to it }
            }.toMap()
            eventBuilder.putAllExtra(nonNullValues)
        }

        targetPage?.let {
            eventBuilder.setTarget(it)
        }

        return eventBuilder.build()
    }

    /**
     * Builds the event first, then updates the last page, forwards, logs to the SDK, reports to
     * the log SDK, and finally stores the event. forceUpload skips the throttle.
     */
    fun trackEvent(
        action: Action,
        locationInfo: PageInfo?,
        targetInfo: PageInfo?,
        actionCallback: ActionCallback?,
        extra: Map<String, String?>?,
        forceUpload: Boolean = false,
    ) {
        val event = buildEvent(
            action,
            locationInfo,
            targetInfo,
            actionCallback,
            extra,
        )

        // 记录PageLocation，OutOfValidPage 除外
        if (locationInfo != PageInfo(Page.PageName.OutOfValidPage, null)) {
            // Any location other than the OutOfValidPage marker replaces the recorded page; a null
            // locationInfo clears both fields.
            lastPageName = locationInfo?.pageName
            lastPageShowId = locationInfo?.params?.get("pageShowId")
        }

        // Skipped when no provider was set or its weak reference has been cleared.
        getForwarder()?.forward(event, userId)

        logAnalytics(event)

        forwardToLogSdk(event)

        tryUploadEvent(
            event,
            forceUpload,
            appVersion,
        )
    }

    /**
     * Stores an already built Event without the trackEvent side effects (forwarding, SDK logging),
     * after attaching the key frame.
     */
    fun uploadEvent(
        event: Event,
        forceUpload: Boolean = false,
        version: String? = null,
        projectName: String? = null,
    ) {
        // A page event whose target page is in validPageNumbers records its key frame from the
        // target. Otherwise an entry action records it from the location; missing params become
        // empty strings.
        if (event.actionValue == Action.PageEvent.number &&
            validPageNumbers
                .contains(
                    event.target
                        .pageNameValue,
                )
        ) {
            val keyFrameData = KeyFrame(
                event.target.paramsMap?.get("pageShowId") ?: "",
                event.target.paramsMap?.get("pageSessionId") ?: "",
                event.target.pageNameValue,
            )
            lastKeyFrame = keyFrameData
        } else if (entryActionNumbers.contains(event.actionValue)) {
            val keyFrameData = KeyFrame(
                event.location?.paramsMap?.get("pageShowId") ?: "",
                event.location?.paramsMap?.get("pageSessionId") ?: "",
                event.location.pageNameValue,
            )
            lastKeyFrame = keyFrameData
        }

        // The latest key frame, possibly from an earlier call, is attached as JSON under
        // keyFrameData; before any key frame exists, the event passes through unchanged.
        val keyFrame = lastKeyFrame
        val newEvent = keyFrame?.let {
            event.toBuilder().putExtra("keyFrameData", JsonUtils.toJson(it)).build()
        } ?: event

        // Default version and project name fill in missing values. Because trackEvent rows carry a
        // null projectName, which uploadEvents sends under another default name, these rows are
        // uploaded in separate packages.
        tryUploadEvent(
            newEvent,
            forceUpload,
            version ?: appVersion,
            projectName ?: "aaclub_hybrid_offline",
        )
    }

    /**
     * Actions in trackedActions are logged under their own name; all others are logged as
     * UserEvent with an action parameter. The status number is sent as a string, and each extra
     * key gets the extra_ prefix.
     */
    private fun logAnalytics(event: Event) {
        runCatching {
            val params = Bundle()
            val eventName =
                if (trackedActions.contains(
                        event.action,
                    )
                ) {
                    event.action.name
                } else {
                    params.putString("action", event.action.name)
                    "UserEvent"
                }
            params.putString("page_location", event.location?.pageName?.name)
            event.status?.let {
                params.putString("status", event.status.status.number.toString())
            }
            event.extraMap?.let {
                it.forEach {
                    params.putString("extra_${it.key}", it.value)
                }
            }
            analyticsSdk.analyticsTracker().logEvent(eventName, params)
        }.onFailure { t -> Timber.e(t) }
    }

    /**
     * Clearing the user also clears the phone_md5 user property.
     */
    fun setUserId(userId: String?) {
        this.userId = userId
        analyticsSdk.analyticsTracker().setUserId(this.userId ?: "")
        if (this.userId.isNullOrEmpty()) setPhoneMd5(null)
    }

    fun setPhoneMd5(phoneMd5: String?) {
        this.phoneMd5 = phoneMd5
        analyticsSdk.analyticsTracker().setUserProperty("phone_md5", this.phoneMd5 ?: "")
    }

    fun setReferrerInfo(info: EventOuterClass.ReferrerDeviceInfo?) {
        this.referrerInfo = info
    }

    private fun getEventProcessor(): EventProcessorChain {
        return eventProcessorLazy.value
    }

    private fun getForwarder(): EventForwarder? {
        return trackerProvider?.get()?.getEventForwarder()
    }

    private val analyticsSdk: AnalyticsEntryPoint
        get() {
            return analyticsSdkLazy.value
        }

    companion object {
        private lateinit var eventDaoProvider: EventDaoProvider
        /**
         * Held weakly so this tracker does not keep the provider alive.
         */
        private var trackerProvider: WeakReference<EventForwarderProvider>? = null

        private val sharedInstance: EventTracker by lazy {
            EventTracker()
        }

        fun getInstance(): EventTracker = sharedInstance

        fun setEventDaoProvider(provider: EventDaoProvider) {
            eventDaoProvider = provider
        }

        fun setTrackerProvider(provider: EventForwarderProvider) {
            trackerProvider = WeakReference(provider)
        }
    }

    fun setLinkType(linkType: String?) {
        this.linkType = linkType
    }

    fun setLinkId(linkId: String?) {
        this.linkId = linkId
    }

    fun setLastPageTime(lastPageTime: Long) {
        this.lastPageTime = lastPageTime
    }

    fun getLastUploadTime(): Long {
        return lastUploadTime
    }

    /**
     * Six field processors in a fixed order, plus a fallback processor passed to the chain.
     */
    private fun createEventProcessor(): EventProcessorChain {
        val processors = listOf(
            ActionFieldProcessor(),
            LocationFieldProcessor(),
            TargetFieldProcessor(),
            StatusFieldProcessor(),
            ExtraFieldProcessor(),
            TimestampFieldProcessor(),
        )
        val fallback = DefaultFieldProcessor()
        return EventProcessorChain(processors, fallback)
    }

    /**
     * Reports the processed event when its action is listed under PageNull (any page) or under its
     * location page. A page event whose target page has any entry is reported too. Errors are
     * logged.
     */
    private fun forwardToLogSdk(event: Event) {
        try {
            val keys = pageActions[Page.PageName.PageNull]
            if (
                keys?.contains(event.action) == true ||
                        pageActions[event.location.pageName]?.contains(
                            event.action,
                        ) == true ||
                        (
                                event.action == Action.PageEvent &&
                                        event.target != null &&
                                        pageActions
                                            .containsKey(event.target.pageName)
                                )
            ) {
                LogReporter.report(
                    "EventForward",
                    GsonUtils.toJson(getEventProcessor().process(event)),
                )
            }
        } catch (t: Throwable) {
            Timber.e(t)
        }
    }

    /**
     * Runs on the IO dispatcher and hands the callback a JSON object with data, status, headers
     * and config. A blank url or data gives status 400 with an appErrorMessage; a thrown error
     * gives status 400 without it.
     */
    fun trackingEventPoxyRequest(map: HashMap<Any, Any>?, action: (JSONObject) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                val url = (map?.get("url") as? String)
                val data = (map?.get("data") as? String)
                val headers = (
                        (map?.get("headers")) as? Map<String, String>
                        ) ?: mapOf()

                if (data.isNullOrBlank() || url.isNullOrBlank()) {
                    val errorResp = JSONObject(
                        mapOf(
                            "data" to null,
                            "status" to 400,
                            "headers" to null,
                            "config" to map,
                            "appErrorMessage" to "url path or data cant be empty!!!",
                        ),
                    )
                    action(errorResp)
                    return@launch
                }

                // Drops the text up to and including the first slash. Example: "/v1/track" becomes
                // "v1/track" after the base URL; with no slash, the whole url is kept.
                val proxyUrl = AppEnv.getBaseUrl() + url.substringAfter("/")
                val eventApi = batchEventTracker
                    .create(EventApi::class.java)
                val response = eventApi
                    .proxyRequest(proxyUrl, data, headers)

                val resp = JSONObject(
                    mapOf(
                        "data" to response.body(),
                        "status" to response.code(),
                        "headers" to response.headers(),
                        "config" to map,
                    ),
                )
                action(resp)
            }.onFailure { t ->
                val errorResp = JSONObject(
                    mapOf(
                        "data" to null,
                        "status" to 400,
                        "headers" to null,
                        "config" to map,
                    ),
                )
                action(errorResp)
                Timber.e("trackingEvent $t resp $errorResp")
            }
        }
    }
}
