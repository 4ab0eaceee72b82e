/*
 * Sets up the app's main process at startup and tracks whether the app is in the foreground.
 * onCreate first applies a per-process WebView data directory, then, only in the main process,
 * installs a crash handler and starts logging, routing, loading views, status bar, Sentry,
 * lifecycle tracking and EventBus. The lifecycle callbacks compare started and stopped activity
 * counts to find foreground and background transitions. Those transitions send analytics, refresh
 * config and ads, post an open-app event, and hand cached offline packages to OfflineWorkManager.
 */
package com.briretia.commonbiz.application

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.AppEvent
import com.briretia.commonbiz.service.GoogleAds
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.trackEvent
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.utils.AppConfig
import com.briretia.offlinepackage.work.OfflineWorkManager
import com.briretia.paylater.helper.popup.HomePopupHelper
import com.briretia.paylater.moudle.launcher.LaunchActivity
import com.briretia.paylater.weboffline.ModeConfig
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ProcessUtils
import com.dylanc.loadinghelper.LoadingHelper
import com.dylanc.loadinghelper.ViewType

import loading.EmptyViewAdapter
import loading.ErrorViewAdapter
import loading.LoadingViewAdapter
import com.alibaba.android.arouter.launcher.ARouter as RouterFacade
import com.briretia.paylater.router.registerRouteGroups
import com.briretia.core.service.IMobileService
import com.briretia.core.service.IRemoteConfigService
import statusbar.StatusBarUtil

import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import proto.ActionOuterClass

import timber.log.Timber

abstract class BaseApplication : Application() {
    /**
     * Set to the activity that last started and cleared when that same activity stops, so it is
     * null while no tracked activity is visible.
     */
    private var currentActivity: Activity? = null
    private var foregroundTimestamp = 0L // Time the app last entered the foreground
    private var startedActivityCount = 0 // Number of started (foreground) activities
    private var stoppedActivityCount = 0 // Number of stopped activities
    private var isForeground = false // Whether the app is in the foreground

    /**
     * These lateinit fields must be assigned before use; iMobileService and iRemoteConfigService
     * are read during onCreate itself, so reaching them unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userRepo: UserRepo
    lateinit var apiFactory: ApiFactory
    lateinit var globalConfigUtil: GlobalConfigUtil
    lateinit var homePopupHelper: HomePopupHelper
    lateinit var googleAds: GoogleAds
    lateinit var iRemoteConfigService: IRemoteConfigService
    lateinit var iMobileService: IMobileService
    private val environment: String
        get() = "release_idGoogle"

    override fun onCreate() {
        // The two AppStartMetrics calls bracket all of onCreate so Sentry can measure application
        // creation time.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()

        // Runs before the main-process check because every process that uses WebView needs its own
        // data directory.
        setWebViewDataDirectorySuffix()

        if (ProcessUtils.isMainProcess()) {
            // catch all unexpected exceptions
            val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(defaultUncaughtExceptionHandler!!))

            initHelperLibs()
            initTimber()
            iMobileService.initialize()
            initStatusBar()
            initLoadingHelper()
            initSentry()

            registerLifecycleCallbacks()
            // EventBus.register throws if neither this class nor a subclass declares a @Subscribe
            // method.
            EventBus.getDefault().register(this)
        }

        AppStartMetrics.onApplicationPostCreate(this)
    }
    private fun initLoadingHelper() {
        LoadingHelper.setDefaultAdapterPool {
            registerLoadingAdapters()
        }
    }

    private fun LoadingHelper.AdapterPool.registerLoadingAdapters() {
        register(ViewType.ERROR, ErrorViewAdapter())
        register(ViewType.LOADING, LoadingViewAdapter())
        register(ViewType.EMPTY, EmptyViewAdapter())
    }

    private fun initTimber() {
        Timber.Forest.apply {
            // Removing existing trees first keeps a repeated init from logging every line twice;
            // release builds plant nothing, so Timber output is dropped.
            if (treeCount > 0) {
                uprootAll()
            }
            if (AppConfig.isDebug) {
                plant(Timber.DebugTree())
            }
        }
    }

    private fun initSentry() {
        SentryAndroid.init(this) {
            it.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
            it.isDebug = AppConfig.isDebug
            it.environment = environment
            it.connectionTimeoutMillis = 3000
            // Release builds keep every error event (rate 1.0).
            it.sampleRate = if (AppConfig.isDebug) null else 1.0
            // Read once at init, so later remote config changes do not affect tracing until the
            // next process start.
            it.tracesSampleRate = iRemoteConfigService.getTracesSampleRate()
            // Returning null discards the event: FATAL is always sent, ERROR only when the remote
            // filter level is "2", and everything else is dropped.
            it.beforeSend =
                SentryOptions.BeforeSendCallback { event, _ ->
                    when {
                        event.level == SentryLevel.FATAL -> event
                        iRemoteConfigService.getFilterLevel() == "2" -> {
                            // 二级上报，error级别的包也要
                            if (event.level == SentryLevel.ERROR) event else null
                        }

                        else -> null
                    }
                }
        }
    }

    private fun initStatusBar() {
        StatusBarUtil.setStatusBarColor(ColorUtils.getColor(R.color.black_p30))
    }

    private fun onEnterBackground() {
        // Duration is time since the last onEnterForeground, e.g. entering at 10_000 ms and
        // leaving at 25_000 ms reports "15000".
        trackEvent(
            action = ActionOuterClass.Action.GroundExchange,
            extras = mapOf(
                "visible" to "0",
                "duration" to (System.currentTimeMillis() - foregroundTimestamp).toString()
            )
        )
        // The four cached values are keyed by mode so OfflineWorkManager knows which package each
        // belongs to.
        mapOf(
            ModeConfig.Web to CommonCache.instance.web,
            ModeConfig.Contract to CommonCache.instance.contract,
            ModeConfig.Comm to CommonCache.instance.comm,
            ModeConfig.CopyWrite to CommonCache.instance.copyWrite
        ).also {
            OfflineWorkManager.updateOfflinePackages(it)
        }
    }

    private fun onEnterForeground() {
        // The open-app event is posted only for logged-in users, on GlobalScope so it is not
        // cancelled with any activity; collect() just runs the flow and the result is ignored.
        if (userRepo.isLoggedIn()) {
            GlobalScope.launch {
                flow { emit(apiFactory.create(ApiService::class.java).postAppEvent(AppEvent("OPEN_APP", "ANDROID"))) }
                    .asFlowResource()
                    .collect()
            }
        }

        googleAds.init(this)
        foregroundTimestamp = System.currentTimeMillis()

        // load is called before fetch on every return to the foreground, not only at startup.
        globalConfigUtil.load()
        globalConfigUtil.fetch()

        trackEvent(
            action = ActionOuterClass.Action.GroundExchange,
            extras = mapOf("visible" to "1")
        )
    }

    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                // The hook fires once per process, for the first created activity that is not
                // LaunchActivity.
                if (!isInitialActivityCreated && activity !is LaunchActivity) {
                    isInitialActivityCreated = true
                    onFirstActivityCreated(activity, savedInstanceState)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                // Ignore activities being recreated for a configuration change
                if (activity.isChangingConfigurations) {
                    return
                }
                // Foreground is reached when starts outnumber stops, e.g. A starts (1 vs 0) and
                // the app enters the foreground; B starts (2 vs 0) and A stops (2 vs 1), so it
                // stays in the foreground.
                startedActivityCount++
                currentActivity = activity
                if (!isForeground && startedActivityCount > stoppedActivityCount) {
                    isForeground = true
                    onEnterForeground()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                homePopupHelper.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                // An activity being recreated for a configuration change is counted as stopped but
                // does not send the app to the background
                if (activity.isChangingConfigurations) {
                    // The old instance's stop is counted here while the new instance's start is
                    // counted normally, so the gap is unchanged: started 1 and stopped 0 become 2
                    // and 1, and no transition fires.
                    stoppedActivityCount++
                    return
                }
                stoppedActivityCount++
                if (currentActivity == activity) {
                    currentActivity = null
                }
                // Continuing the example, B stops (2 vs 2) and the app goes to the background; B
                // starting again (3 vs 2) brings it back to the foreground.
                if (startedActivityCount <= stoppedActivityCount) {
                    isForeground = false
                    onEnterBackground()
                }
            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    private fun setWebViewDataDirectorySuffix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Since Android P, WebView fails if two processes share a data directory; a process
            // named like "pkg:remote" gets the suffix "pkgremote", while the main process keeps
            // the default directory.
            val processName = getProcessName()
            if (processName != null && packageName != processName) {
                WebView.setDataDirectorySuffix(
                    processName.replace(":", "")
                )
            }
        }
    }

    /**
     * Guards onFirstActivityCreated so it runs at most once.
     */
    private var isInitialActivityCreated = false

    // Override this method in subclasses to add custom logic for the first activity creation
    protected open fun onFirstActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    private fun initHelperLibs() {
        if (AppConfig.isDebug) {
            // Debug logging is switched on before init so the init itself is logged.
            RouterFacade.openLog()
            RouterFacade.openDebug()
        }
        // The route tables first: the dex scan in init finds none outside an APK.
        registerRouteGroups()
        RouterFacade.init(this)
    }
}
