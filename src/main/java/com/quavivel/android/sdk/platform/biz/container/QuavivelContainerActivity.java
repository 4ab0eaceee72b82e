/*
 * Hosts a full-screen Quavivel view in a separate activity task. The static open method stores the
 * load config, Quavivel config, listener and a new ContainerCall in static fields and then starts
 * this activity. onCreate posts setUpContainer to the main handler, and that method reads those
 * statics, builds a FrameLayout holding a view from JoliboxViewProvider, attaches the call and
 * starts loading. Each new container finishes the previous one after a delay, using a weak static
 * reference to find it. onDestroy clears the statics, so open must run again before every launch,
 * and setOrientation reports completion only after the layout has actually changed size.
 */
package com.quavivel.android.sdk.platform.biz.container;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quavivel.android.sdk.platform.api.IQuavivelCall;
import com.quavivel.android.sdk.platform.api.IQuavivelView;
import com.quavivel.android.sdk.platform.api.QuavivelConfig;
import com.quavivel.android.sdk.platform.api.QuavivelStatusListener;
import com.quavivel.android.sdk.platform.api.QuavivelView;
import com.quavivel.android.sdk.platform.common.moduleapi.container.LoadConfig;
import com.quavivel.android.sdk.platform.common.moduleapi.container.OrientationCallback;
import com.quavivel.android.sdk.platform.common.moduleapi.container.OrientationProvider;

import base.BaseActivity;

import init.JoliIniter;

import io.sentry.android.core.c2_2;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.JoliLog;

import threading.MainHandler;

import viewprovider.JoliboxViewProvider;

import window.WindowUtils;

public class QuavivelContainerActivity extends BaseActivity implements OrientationProvider {
    private static final String TAG = "QuavivelContainerActivit";
    private QuavivelView quavivelView;
    private ContainerCall currentCall;
    LoadConfig currentLoadConfig;
    private FrameLayout rootLayout;
    private static LoadConfig loadConfig;
    private static QuavivelConfig quavivelConfig;
    private static QuavivelStatusListener listener;
    private static ContainerCall call;

    private static long lastLaunchTime = 0;
    private String orientation = "vertical";
    private boolean finishRequested = false;

    /**
     * A call object is always returned, even when the launch is throttled. Within 2000 ms of the
     * last accepted launch, the fresh ContainerCall is stored nowhere and no activity will read
     * it. For example, with launches at t=0 and t=1500 ms, only the first starts an activity, and
     * the next one is accepted from t=2000 ms.
     */
    public static IQuavivelCall open(Context context,
                             LoadConfig loadConfig,
                             QuavivelConfig quavivelConfig,
                             QuavivelStatusListener listener) {
        ContainerCall newCall = new ContainerCall(loadConfig.getLaunchInfo().target.getId());
        if (System.currentTimeMillis() - lastLaunchTime < 2000L) {
            JoliLog.w(TAG, "open QuavivelContainerActivity too fast, ignore.. " + Log.getStackTraceString(new Error("ignore")));
            return newCall;
        }
        lastLaunchTime = System.currentTimeMillis();
        // The intent carries no extras, so these statics are the only channel to the new activity.
        // A second accepted open before onCreate reads them replaces the first launch's values.
        QuavivelContainerActivity.loadConfig = loadConfig;
        QuavivelContainerActivity.quavivelConfig = quavivelConfig;
        QuavivelContainerActivity.listener = listener;
        QuavivelContainerActivity.call = newCall;
        Intent intent = new Intent(context, QuavivelContainerActivity.class);
        // Android requires NEW_TASK when startActivity is called from a context that is not an
        // activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        JoliLog.i(TAG, "show QuavivelContainerActivity, quavivelConfig: " + quavivelConfig + ",loadConfig: " + loadConfig);
        context.startActivity(intent, bundle);
        return newCall;
    }


    /**
     * Points at the most recent container so the next one can close it. It is weak so that a
     * finished activity can still be garbage collected.
     */
    private static WeakReference<QuavivelContainerActivity> activityRef;
    
    /**
     * Sets the flag that isFinishRequested reports, so callers can tell this close apart from an
     * ordinary finish.
     */
    void finishFromLoadingRecommend() {
        finishRequested = true;
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is deferred to a later main-thread message. If the post is rejected, the activity
        // is closed at once through the base finish, skipping the delayed override below.
        if (!MainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        setUpContainer();
                    }
                }
        )) {
            try {
                super.finish();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps run in this order: the SDK init check, the portrait lock, scheduling the previous
     * container's close, registering this instance, hiding system bars, validating the statics,
     * building the views, attaching the call, and loading.
     */
    private void setUpContainer() {
        final QuavivelConfig config = quavivelConfig;
        if (!JoliIniter.isInitialized()) {
            // SDK未初始化，退出
            finish();
            c2_2.d(TAG, "JoliIniter not init, finish");
            return;
        }
        // On API level 26 the requested orientation is left as declared. Every other level starts
        // locked to portrait.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        if (activityRef != null) {
            // The old instance is read before activityRef is overwritten, so the delayed task
            // targets the previous container rather than this one.
            final QuavivelContainerActivity previousActivity = activityRef.get();
            // 延迟关闭之前打开的Container
            MainHandler.postDelayed(320, new Runnable() {
                @Override
                public void run() {
                    if (previousActivity == null || previousActivity.isFinishing() || previousActivity.isDestroyed()) {
                        return;
                    }
                    if (config != null && config.isTriggerFromLoadingRecommend()) {
                        previousActivity.finishFromLoadingRecommend();
                    } else {
                        previousActivity.finish();
                    }
                }
            });
        }

        activityRef = new WeakReference<>(this);


        JoliLog.i(TAG, "onCreate");
        hideSystemUi();

        final LoadConfig config1 = currentLoadConfig = loadConfig;
        QuavivelStatusListener listener1 = listener;
        ContainerCall call1 = call;
        // These values are null when open did not run before this launch, or when an earlier
        // container's onDestroy has already cleared them. QuavivelConfig is required as well,
        // because load uses it.
        if (null == config1 || null == listener1 || null == call1 || null == config) {
            JoliLog.w(TAG, "config or listener or call is null, finish");
            super.finish();
            return;
        }
        WindowUtils.prepareWindow(this);

        JoliLog.i(TAG, "onCreate, config: " + currentLoadConfig);

        rootLayout = new FrameLayout(this);

        applyTheme(config1.getUiConfig().getTheme());

        rootLayout.setBackgroundColor(Color.RED);
        setContentView(rootLayout);

        QuavivelView quavivelView = this.quavivelView = JoliboxViewProvider.get()

                .createView(this);


        rootLayout.addView(quavivelView);

        // Kept so onDestroy can detach this activity from the call.
        currentCall = call1;

        call1.attach(this);

        // The view loads with the QuavivelConfig and listener. LoadConfig is used here only for the
        // theme and for logging.
        quavivelView.load(config, listener1);
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        WindowUtils.applyFullScreen(this);
    }

    @Override
    public void onBackPressed() {
        // If back is pressed before the posted setup has run, the view is still null and the
        // activity closes at once. Otherwise the view decides asynchronously whether it may exit.
        if (quavivelView == null) {
            finish();
            return;
        }
        quavivelView.checkCanExit(new IQuavivelView.CheckInterruptCallback() {
            @Override
            public void onResult(boolean canExit) {
                JoliLog.i(TAG, "onBackPressed, canExit: " + canExit);
                if (canExit) {
                    finish();
                }
            }
        });
    }

    @Override
    public void finish() {
        // 恢复非全屏标记后，延迟调用父类的finish
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The 1 ms post lets the window flag change take effect before the base finish runs. Every
        // close in this class goes through this path, except the direct base finish calls made
        // during creation and setup.
        MainHandler.postDelayed(1, new Runnable() {
            @Override
            public void run() {
                QuavivelContainerActivity.super.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (quavivelView != null) {
            // The view's resume is posted, and the null check happens before posting. If the
            // posted setup has not run yet, this resume is not forwarded.
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    quavivelView.onResume();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (quavivelView != null) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    quavivelView.onPause();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The steps run inside a single try block. A throwable from detaching, clearing or
        // destroying is only logged, so any step after the one that failed is skipped.
        super.onDestroy();
        try {
            if (currentCall != null) {
                currentCall.attach(null);
            }
            // Clearing the statics stops the finished launch's configs and listener from being
            // reused by a later onCreate that had no open call first.
            loadConfig = null;
            quavivelConfig = null;
            listener = null;
            call = null;
            if (quavivelView != null) {
                quavivelView.destroy();
            }
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
        } catch (Throwable e) {
            c2_2.d(TAG, "onDestroy fail:" + e);
        }
    }

    /**
     * Forces fontScale to 1.0, so the system font size setting does not scale the content. For
     * example, a device set to 1.3 gets a copied configuration with 1.0, while a device already at
     * 1.0 uses its context unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Resources res = newBase.getResources();
        Configuration plConfig = res.getConfiguration();
        if (plConfig.fontScale != 1.0f) {
            Configuration config = new Configuration(plConfig);
            config.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onContentChanged() {
        JoliLog.d(TAG, "onContentChanged " + getRequestedOrientation());
        super.onContentChanged();
    }

    @Override
    public String getCurrentOrientation() {
        return orientation;
    }

    @Override
    public boolean isFinishRequested() {
        return finishRequested;
    }

    @Override
    public void setOrientation(String orientation, OrientationCallback callback) {
        // Matching is case-insensitive. "vertical" maps to portrait, and any other string maps to
        // landscape, so "Landscape" and "horizontal" both request landscape.
        orientation = orientation.toLowerCase(Locale.ROOT);
        // Asking for the orientation already recorded completes at once without touching the
        // activity.
        if (orientation.equals(this.orientation)) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        this.orientation = orientation;
        if (orientation.equals("vertical")) {
            // This early completion needs a non-null callback. With a null callback, the code goes
            // on to request portrait again and register a layout listener.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && callback != null) {
                callback.onComplete();
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && callback != null) {
                callback.onComplete();
                return;
            }
            // Landscape is requested in a posted task, while portrait is requested immediately
            // above.
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });

        }
        final AtomicBoolean done = new AtomicBoolean(false);
        final View rootLayout = this.rootLayout;

        // Before setup has built the root layout there is nothing to watch, so completion is
        // reported right away.
        if (rootLayout == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Check if the view is actually resized
                if (oldLeft == left && oldTop == top && oldRight == right && oldBottom == bottom) {
                    return; // No actual layout change, ignore
                }
                v.removeOnLayoutChangeListener(this);
                // Notify once, after a short delay
                MainHandler.postDelayed(10, new Runnable() {
                    @Override
                    public void run() {
                        // The listener is removed after the first real size change, and the flag
                        // lets the callback run only once. For example, two changes 3 ms apart
                        // yield a single onComplete.
                        if (!done.getAndSet(true)) {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }
                });
            }
        });
    }
}
