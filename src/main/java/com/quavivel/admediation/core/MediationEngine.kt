/*
 * Coordinates SDK initialization and ad loading over shared state guarded by one lock. initialize
 * parses the source, asks InitializationCoordinator whether to start, join, reuse or reject, and
 * on start hands setup to a single background executor. Setup either applies cached settings at
 * once and refreshes them later, or fetches them fresh; it may wait for provider initialization,
 * then commits the identity and config and notifies every queued callback. Ad loads snapshot the
 * committed state, pick candidates for the scene and format, and run them through WaterfallLoader.
 * A miss or transient failure may cause one settings refresh and a single retry, limited by
 * LoadGate. Every result reaches callers through mainDispatcher.
 */
package com.quavivel.admediation.core

import ads.BannerCallback
import ads.BannerViewFactory
import ads.FullScreenCallback
import ads.InitCallback
import ads.InterstitialWrapper
import ads.RewardedWrapper
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.quavivel.admediation.api.AdFormat
import com.quavivel.admediation.api.BannerSize
import com.quavivel.admediation.api.QuavivelAdError
import com.quavivel.admediation.api.QuavivelAdErrorCode
import com.quavivel.admediation.api.MediationEnvironment
import com.quavivel.admediation.config.SettingsFetchException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import logging.JoliboxLog
import providers.DefaultProviderLoader
import settings.AdCandidate
import settings.CachedSettings
import settings.HttpSettingsFetcher
import settings.JoliboxSource
import settings.RemoteConfig
import settings.SettingsCache
import settings.SettingsFetcher
import settings.SettingsRequest

/**
 * Built only through getInstance; the collaborators are injected so fetching, caching, provider
 * startup, threading and callback delivery are all supplied from outside.
 */
internal class MediationEngine private constructor(
    private val context: Context,
    private val settingsFetcher: SettingsFetcher,
    private val settingsCache: SettingsCache,
    private val providerLoader: ProviderLoader,
    private val executor: ExecutorService,
    private val mainDispatcher: ThreadDispatcher
) {
    /**
     * Guards the active fields, pendingCallbacks, refreshStarted and every call into
     * initCoordinator, so readers always see an identity and config from the same commit.
     */
    private val lock = Any()
    private val initCoordinator = InitializationCoordinator()
    /**
     * Holds callbacks of the starting call and of joiners until setup ends; commitInitialization
     * or resetAndFail copies and clears it in one locked step.
     */
    private val pendingCallbacks = mutableListOf<InitCallback>()
    private val loadGate = LoadGate()
    private val waterfallLoader = WaterfallLoader()

    /**
     * The identity fields are recorded on START and rewritten on commit. activeConfig is set only
     * by a commit or a refresh, so loadAd sees null and reports NOT_INITIALIZED while setup is
     * still running.
     */
    private var activeKey: InitKey? = null
    private var activeSource: JoliboxSource? = null
    private var activeEnvironment: MediationEnvironment? = null
    private var activeConfig: RemoteConfig? = null
    /**
     * Ensures the background refresh is scheduled at most once per engine; nothing here resets it,
     * not even resetAndFail.
     */
    private var refreshStarted = false

    fun initialize(
        rawJoliSource: String,
        environment: MediationEnvironment,
        callback: InitCallback
    ) {
        // A bad source string is reported straight back without taking the lock, so the
        // coordinator never hears of that call.
        val source = try {
            JoliboxSource.from(rawJoliSource)
        } catch (error: QuavivelAdError) {
            mainDispatcher.dispatch { callback.onAdFailedToLoad(error) }
            return
        }
        // Identity is the environment plus joliSrc; two calls with the same pair count as the same
        // initialization and differ from any other pair.
        val key = InitKey(environment, source.joliSrc)

        synchronized(lock) {
            when (initCoordinator.requestInitialization(key)) {
                InitializationCoordinator.Decision.ALREADY_READY -> {
                    // Already ready: the same identity succeeds at once, while a different one is
                    // refused rather than replacing the committed setup.
                    if (key == activeKey) {
                        mainDispatcher.dispatch { callback.onAdLoaded() }
                    } else {
                        mainDispatcher.dispatch {
                            callback.onAdFailedToLoad(
                                QuavivelAdError(
                                    code = QuavivelAdErrorCode.INITIALIZATION_CONFLICT,
                                    message = "The SDK is already initialized with a different identity."
                                )
                            )
                        }
                    }
                    return
                }

                InitializationCoordinator.Decision.JOIN -> {
                    // Setup is in flight: a caller with the same identity waits in
                    // pendingCallbacks and is told the outcome together with the first caller.
                    if (key == activeKey) {
                        pendingCallbacks.add(callback)
                    } else {
                        mainDispatcher.dispatch {
                            callback.onAdFailedToLoad(
                                QuavivelAdError(
                                    code = QuavivelAdErrorCode.INITIALIZATION_CONFLICT,
                                    message = "Initialization is in progress for a different identity."
                                )
                            )
                        }
                    }
                    return
                }

                InitializationCoordinator.Decision.START -> {
                    // Recorded under the lock before setup starts, so concurrent JOIN calls
                    // compare against this key. Only the config is still missing, which keeps
                    // loads failing until commit.
                    activeKey = key
                    activeSource = source
                    activeEnvironment = environment
                    pendingCallbacks.add(callback)
                }

                InitializationCoordinator.Decision.CONFLICT -> {
                    mainDispatcher.dispatch {
                        callback.onAdFailedToLoad(
                            QuavivelAdError(
                                code = QuavivelAdErrorCode.INITIALIZATION_CONFLICT,
                                message = "The SDK is already initialized or initializing with a different identity."
                            )
                        )
                    }
                    return
                }
            }
        }

        // Runs outside the lock; the single-thread executor also runs refresh and recovery
        // fetches, so they all execute one after another.
        executor.execute { performSetup(source, environment) }
    }

    /**
     * Each public loader adapts its format to loadAd: it supplies the provider call for one
     * candidate and how a loaded delegate is handed to the caller.
     */
    fun loadBanner(
        scene: String,
        size: BannerSize,
        viewFactory: BannerViewFactory?,
        callback: BannerCallback
    ) {
        loadAd(
            scene = scene,
            format = AdFormat.BANNER,
            loader = { candidate, providerCallback ->
                providerLoader.loadBanner(candidate, size, viewFactory, providerCallback)
            },
            onLoaded = callback::onAdLoaded,
            onFailed = callback::onAdFailedToLoad
        )
    }

    fun loadInterstitial(
        scene: String,
        callback: FullScreenCallback
    ) {
        // Full-screen formats wrap the provider's delegate before delivery; banners hand back the
        // loaded value unchanged.
        loadAd(
            scene = scene,
            format = AdFormat.INTERSTITIAL,
            loader = { candidate, providerCallback ->
                providerLoader.loadInterstitial(candidate, providerCallback)
            },
            onLoaded = { adDelegate -> callback.onAdLoaded(InterstitialWrapper.create(adDelegate)) },
            onFailed = callback::onAdFailedToLoad
        )
    }

    fun loadRewarded(
        scene: String,
        callback: FullScreenCallback
    ) {
        loadAd(
            scene = scene,
            format = AdFormat.REWARD,
            loader = { candidate, providerCallback ->
                providerLoader.loadRewarded(candidate, providerCallback)
            },
            onLoaded = { adDelegate -> callback.onAdLoaded(RewardedWrapper.create(adDelegate)) },
            onFailed = callback::onAdFailedToLoad
        )
    }

    private fun performSetup(source: JoliboxSource, environment: MediationEnvironment) {
        // Cached settings are applied right away and refreshed in the background.
        val cached = settingsCache.load(environment, source)
        // Cached path: setup commits without touching the network, and scheduleRefresh is passed
        // as onApplied so the background refresh begins only after that commit.
        if (cached != null) {
            applySettings(source, environment, cached.config) { scheduleRefresh(source, environment, cached) }
            return
        }

        // Fresh path: the response is parsed before it is saved, so a body that RemoteConfig.from
        // rejects never reaches the cache. Any throwable resets state and fails every queued
        // callback through toAdError.
        try {
            val rawJson = settingsFetcher.fetch(
                SettingsRequest(context, source, environment, ""),
                allowRetry = false
            )
            val config = RemoteConfig.from(rawJson)
            settingsCache.save(environment, source, rawJson)
            applySettings(source, environment, config, onApplied = null)
        } catch (error: Throwable) {
            resetAndFail(toAdError(error))
        }
    }

    /**
     * Shared load path for all formats: snapshot the ready state, pick candidates, run the
     * waterfall, and route failures through resolveLoadFailure.
     */
    private fun <T : Any> loadAd(
        scene: String,
        format: AdFormat,
        loader: (AdCandidate, ProviderLoadCallback<T>) -> Unit,
        onLoaded: (T) -> Unit,
        onFailed: (QuavivelAdError) -> Unit
    ) {
        // All three fields must be present and the coordinator ready, or the snapshot is null. The
        // load then keeps this snapshot, so later config changes do not alter its view.
        val snapshot = synchronized(lock) {
            val source = activeSource ?: return@synchronized null
            val environment = activeEnvironment ?: return@synchronized null
            val config = activeConfig ?: return@synchronized null
            if (!initCoordinator.isReady()) return@synchronized null
            ReadySnapshot(source, environment, config)
        } ?: run {
            mainDispatcher.dispatch {
                onFailed(
                    QuavivelAdError(
                        code = QuavivelAdErrorCode.NOT_INITIALIZED,
                        message = "Call initialize before loading ads."
                    )
                )
            }
            return
        }

        val candidates = snapshot.config.candidates(scene, format)
        // No candidates: a known scene maps to NO_AVAILABLE_PLACEMENT, an unknown one to
        // SCENE_NOT_FOUND. Both are recoverable misses, so with refreshOnMiss true they can still
        // trigger a refresh.
        if (candidates.isEmpty()) {
            resolveLoadFailure(
                snapshot = snapshot,
                scene = scene,
                format = format,
                refreshError = null,
                defaultCode = if (snapshot.config.sceneExists(scene)) {
                    QuavivelAdErrorCode.NO_AVAILABLE_PLACEMENT
                } else {
                    QuavivelAdErrorCode.SCENE_NOT_FOUND
                },
                refreshOnMiss = true,
                loader = loader,
                onLoaded = onLoaded,
                onFailed = onFailed
            )
            return
        }

        // The first pass allows a refresh; the retry after a refresh passes false, which caps each
        // load at one refresh.
        loadCandidates(
            snapshot = snapshot,
            scene = scene,
            format = format,
            candidates = candidates,
            refreshOnFailure = true,
            loader = loader,
            onLoaded = onLoaded,
            onFailed = onFailed
        )
    }

    /**
     * The waterfall's success is posted to the main thread. Its failure, with an optional
     * SettingsFetchError, goes to resolveLoadFailure with AD_LOAD_FAILED as the default code.
     */
    private fun <T : Any> loadCandidates(
        snapshot: ReadySnapshot,
        scene: String,
        format: AdFormat,
        candidates: List<AdCandidate>,
        refreshOnFailure: Boolean,
        loader: (AdCandidate, ProviderLoadCallback<T>) -> Unit,
        onLoaded: (T) -> Unit,
        onFailed: (QuavivelAdError) -> Unit
    ) {
        waterfallLoader.load(
            candidates = candidates,
            loader = loader,
            onLoaded = { loaded -> mainDispatcher.dispatch { onLoaded(loaded) } },
            onFailed = { refreshError ->
                resolveLoadFailure(
                    snapshot = snapshot,
                    scene = scene,
                    format = format,
                    refreshError = refreshError,
                    defaultCode = QuavivelAdErrorCode.AD_LOAD_FAILED,
                    refreshOnMiss = refreshOnFailure,
                    loader = loader,
                    onLoaded = onLoaded,
                    onFailed = onFailed
                )
            }
        )
    }

    /**
     * Chooses between failing now and refreshing settings for one more attempt; every failure path
     * reports the same error built from refreshError and defaultCode.
     */
    private fun <T : Any> resolveLoadFailure(
        snapshot: ReadySnapshot,
        scene: String,
        format: AdFormat,
        refreshError: SettingsFetchError?,
        defaultCode: QuavivelAdErrorCode,
        refreshOnMiss: Boolean,
        loader: (AdCandidate, ProviderLoadCallback<T>) -> Unit,
        onLoaded: (T) -> Unit,
        onFailed: (QuavivelAdError) -> Unit
    ) {
        // Misses and transient failures may trigger a settings refresh followed by one more attempt.
        val canRecoverFromMiss =
            defaultCode == QuavivelAdErrorCode.SCENE_NOT_FOUND ||
                defaultCode == QuavivelAdErrorCode.NO_AVAILABLE_PLACEMENT
        // Examples: AD_LOAD_FAILED with a null refreshError gives false, so it fails at once.
        // AD_LOAD_FAILED with a transient error and refreshOnMiss true gives true. On the retry
        // pass refreshOnMiss is false, so the result is always false.
        val shouldRefresh =
            refreshOnMiss && (canRecoverFromMiss || (refreshError != null && refreshError.transient))
        if (!shouldRefresh) {
            mainDispatcher.dispatch {
                onFailed(buildError(refreshError, defaultCode))
            }
            return
        }
        // LoadGate is consulted per scene, format name and current settingsVersion; when it
        // refuses, no fetch is made and the caller gets the usual failure.
        if (!loadGate.allowRetry(scene, format.name, snapshot.config.settingsVersion)) {
            mainDispatcher.dispatch {
                onFailed(buildError(refreshError, defaultCode))
            }
            return
        }

        // The recovery fetch runs on the executor with allowRetry true, unlike the setup and
        // background fetches.
        executor.execute {
            try {
                val rawJson = settingsFetcher.fetch(
                    SettingsRequest(context, snapshot.source, snapshot.environment, ""),
                    allowRetry = true
                )
                val refreshedConfig = RemoteConfig.from(rawJson)
                // The same settingsVersion means there are no newer settings to try, so the load
                // fails without saving or reinitializing providers.
                if (refreshedConfig.settingsVersion == snapshot.config.settingsVersion) {
                    mainDispatcher.dispatch {
                        onFailed(buildError(refreshError, defaultCode))
                    }
                    return@execute
                }

                // Saved before provider startup, so the cache keeps the newer settings even if
                // that startup then fails.
                settingsCache.save(snapshot.environment, snapshot.source, rawJson)
                providerLoader.startInitialization(
                    object : SettingsCallback {
                        override fun onInitialized() {
                            // The refreshed config replaces the shared one only if the same
                            // identity is still ready and nothing moved the config since the
                            // snapshot. For example, snapshot version 3 with active version 3 is
                            // replaced; if a background refresh already set version 4, it is left
                            // alone.
                            synchronized(lock) {
                                val sameInit = initCoordinator.isReadyFor(
                                    InitKey(snapshot.environment, snapshot.source.joliSrc)
                                )
                                if (sameInit && activeConfig?.settingsVersion == snapshot.config.settingsVersion) {
                                    activeConfig = refreshedConfig
                                }
                            }

                            // The retry always uses the refreshed config, even when it was not
                            // installed as the shared one.
                            val retrySnapshot = snapshot.copy(config = refreshedConfig)
                            val retryCandidates = refreshedConfig.candidates(scene, format)
                            if (retryCandidates.isEmpty()) {
                                mainDispatcher.dispatch {
                                    onFailed(buildError(refreshError, defaultCode))
                                }
                                return
                            }

                            // refreshOnFailure false makes a second waterfall failure go straight
                            // to onFailed.
                            loadCandidates(
                                snapshot = retrySnapshot,
                                scene = scene,
                                format = format,
                                candidates = retryCandidates,
                                refreshOnFailure = false,
                                loader = loader,
                                onLoaded = onLoaded,
                                onFailed = onFailed
                            )
                        }

                        // Provider startup failure is reported as AD_LOAD_FAILED with this error's
                        // details instead of the original refreshError.
                        override fun onAdFailedToLoad(error: SettingsFetchError) {
                            mainDispatcher.dispatch {
                                onFailed(buildError(error, QuavivelAdErrorCode.AD_LOAD_FAILED))
                            }
                        }
                    }
                )
            } catch (recoveryError: Throwable) {
                // Fetch or parse failures during recovery are only logged; the caller gets the
                // original failure, not the recovery error.
                JoliboxLog.e("settings_recovery", "result=RECOVERY_FAILED")
                mainDispatcher.dispatch {
                    onFailed(buildError(refreshError, defaultCode))
                }
            }
        }
    }

    /**
     * Revalidates cached settings using the cached etag. It runs only once, and a failure never
     * changes readiness.
     */
    private fun scheduleRefresh(
        source: JoliboxSource,
        environment: MediationEnvironment,
        cached: CachedSettings
    ) {
        synchronized(lock) {
            if (refreshStarted) return
            refreshStarted = true
        }

        executor.execute {
            try {
                val rawJson = settingsFetcher.fetch(
                    SettingsRequest(context, source, environment, cached.etag),
                    allowRetry = false
                )
                val config = RemoteConfig.from(rawJson)
                settingsCache.save(environment, source, rawJson)
                // When the config names an AdMob network, it is installed only after provider
                // startup succeeds; a startup failure is only logged and the cached config stays
                // active.
                if (config.hasAdmobNetwork()) {
                    providerLoader.startInitialization(
                        object : SettingsCallback {
                            override fun onInitialized() {
                                applyConfigIfCurrent(source, environment, config)
                            }

                            override fun onAdFailedToLoad(error: SettingsFetchError) {
                                JoliboxLog.e("settings_refresh", "result=ADMOB_INITIALIZATION_FAILED")
                            }
                        }
                    )
                } else {
                    applyConfigIfCurrent(source, environment, config)
                }
            } catch (error: Throwable) {
                // Background errors are logged only; the engine stays ready with the config it
                // already committed.
                JoliboxLog.e("settings_refresh", "result=BACKGROUND_REFRESH_FAILED")
            }
        }
    }

    /**
     * Without an AdMob network the commit happens on the calling thread. Otherwise it waits for
     * provider startup, and a startup failure fails all pending callbacks with
     * SETTINGS_UNAVAILABLE.
     */
    private fun applySettings(
        source: JoliboxSource,
        environment: MediationEnvironment,
        config: RemoteConfig,
        onApplied: (() -> Unit)?
    ) {
        if (!config.hasAdmobNetwork()) {
            commitInitialization(source, environment, config)
            onApplied?.invoke()
            return
        }

        providerLoader.startInitialization(
            object : SettingsCallback {
                override fun onInitialized() {
                    commitInitialization(source, environment, config)
                    onApplied?.invoke()
                }

                override fun onAdFailedToLoad(error: SettingsFetchError) {
                    resetAndFail(buildError(error, QuavivelAdErrorCode.SETTINGS_UNAVAILABLE))
                }
            }
        )
    }

    private fun commitInitialization(
        source: JoliboxSource,
        environment: MediationEnvironment,
        config: RemoteConfig
    ) {
        // State is updated and the waiters are taken under the lock, but they are notified after
        // the lock is released; callers added after this copy are not part of this batch.
        val callbacks = synchronized(lock) {
            initCoordinator.markReady(InitKey(environment, source.joliSrc))
            activeKey = InitKey(environment, source.joliSrc)
            activeSource = source
            activeEnvironment = environment
            activeConfig = config
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        mainDispatcher.dispatch {
            callbacks.forEach { it.onAdLoaded() }
        }
    }

    private fun resetAndFail(error: QuavivelAdError) {
        // Clears every active field so later loads report NOT_INITIALIZED, and fails everyone who
        // was waiting on this setup.
        val callbacks = synchronized(lock) {
            initCoordinator.markFailed()
            activeKey = null
            activeSource = null
            activeEnvironment = null
            activeConfig = null
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        mainDispatcher.dispatch {
            callbacks.forEach { it.onAdFailedToLoad(error) }
        }
    }

    private fun applyConfigIfCurrent(
        source: JoliboxSource,
        environment: MediationEnvironment,
        config: RemoteConfig
    ) {
        synchronized(lock) {
            val key = InitKey(environment, source.joliSrc)
            // The config is installed only if the coordinator is ready for this exact key and it
            // is still the active one.
            if (initCoordinator.isReadyFor(key) && activeKey == key) {
                activeConfig = config
            }
        }
    }

    private fun buildError(
        refreshError: SettingsFetchError?,
        defaultCode: QuavivelAdErrorCode
    ): QuavivelAdError {
        // The code is always defaultCode. Without refreshError the message is the code's name, for
        // example SCENE_NOT_FOUND; otherwise it carries refreshError's safeMessage and HTTP
        // status.
        if (refreshError == null) {
            return QuavivelAdError(code = defaultCode, message = defaultCode.name)
        }
        return QuavivelAdError(
            code = defaultCode,
            message = refreshError.safeMessage,
            httpStatusCode = refreshError.httpStatusCode
        )
    }

    /**
     * Errors already of the SDK type pass through; fetch exceptions keep their safeCode and HTTP
     * code; everything else becomes a generic SETTINGS_UNAVAILABLE.
     */
    private fun toAdError(error: Throwable): QuavivelAdError = when (error) {
        is QuavivelAdError -> error
        is SettingsFetchException -> QuavivelAdError(
            code = QuavivelAdErrorCode.SETTINGS_UNAVAILABLE,
            message = error.safeCode,
            httpStatusCode = error.httpCode
        )
        else -> QuavivelAdError(
            code = QuavivelAdErrorCode.SETTINGS_UNAVAILABLE,
            message = "Settings are unavailable."
        )
    }

    /**
     * An immutable view of the ready state for one load; copy(config = …) builds the retry view
     * without touching shared fields.
     */
    private data class ReadySnapshot(
        val source: JoliboxSource,
        val environment: MediationEnvironment,
        val config: RemoteConfig
    )

    companion object {
        // Each call builds a new engine whose callbacks are delivered on the main thread.
        fun getInstance(context: Context): MediationEngine {
            val handler = Handler(Looper.getMainLooper())
            val dispatcher = object : ThreadDispatcher {
                override fun dispatch(block: () -> Unit) {
                    // On the main thread the block runs inline, inside the caller's own call, so a
                    // callback can fire before initialize or a load method returns; on other
                    // threads it is posted to the main looper.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        block()
                    } else {
                        handler.post { block() }
                    }
                }
            }
            // Each engine gets its own single-thread executor and its own cache and provider
            // loader, all sharing the same dispatcher.
            return MediationEngine(
                context = context,
                settingsFetcher = HttpSettingsFetcher(),
                settingsCache = SettingsCache(context),
                providerLoader = DefaultProviderLoader(context, dispatcher),
                executor = Executors.newSingleThreadExecutor(),
                mainDispatcher = dispatcher
            )
        }
    }
}
