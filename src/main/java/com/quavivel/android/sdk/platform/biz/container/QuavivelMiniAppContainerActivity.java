/*
 * Hosts a Quavivel view in its own task, for mini apps. As in the game container, the static open
 * method stores the configs, listener and a new ContainerCall in statics and then starts the
 * activity. Here onCreate performs the setup synchronously, preparing the window through
 * WindowUtils.initWindow and prepareWindow. A new instance does not close earlier ones, and back
 * presses fall through to the default back handling once the view allows exit. The lifecycle is
 * forwarded directly to the view with an "activity" argument, and setOrientation waits for a real
 * layout size change before completing.
 */
package com.quavivel.android.sdk.platform.biz.container;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.JoliLog;

import threading.MainHandler;

import viewprovider.JoliboxViewProvider;

import window.WindowUtils;

public class QuavivelMiniAppContainerActivity extends BaseActivity implements OrientationProvider {
    private static final String TAG = "QuavivelContainerActivit";
    private QuavivelView quavivelView;
    private ContainerCall currentCall;
    LoadConfig currentLoadConfig;
    private FrameLayout rootLayout;
    private static LoadConfig loadConfig;
    private static QuavivelConfig pendingConfig;
    private static QuavivelStatusListener pendingListener;
    private static ContainerCall pendingCall;


    private static long lastLaunchTime = 0;
    private String orientation = "vertical";


    /**
     * If less than 2000 ms has passed since the last accepted launch, the returned ContainerCall
     * is stored nowhere and no activity starts. Otherwise, the new values replace the pending
     * statics that onCreate reads.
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
        QuavivelMiniAppContainerActivity.loadConfig = loadConfig;
        QuavivelMiniAppContainerActivity.pendingConfig = quavivelConfig;
        QuavivelMiniAppContainerActivity.pendingListener = listener;
        QuavivelMiniAppContainerActivity.pendingCall = newCall;
        Intent intent = new Intent(context, QuavivelMiniAppContainerActivity.class);
        // Android requires NEW_TASK when startActivity is called from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        JoliLog.i(TAG, "show QuavivelContainerActivity, quavivelConfig: " + quavivelConfig  + ",loadConfig: " + loadConfig);
        context.startActivity(intent, bundle);
        return newCall;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!JoliIniter.isInitialized()) {
            // SDK未初始化，退出
            super.finish();
            JoliLog.e(TAG, "JoliIniter not init, finish");
            return;
        }
        // On API level 26 the requested orientation is left as declared. Every other level starts
        // locked to portrait.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        JoliLog.i(TAG, "onCreate");
        initWindow();
        WindowUtils.prepareWindow(this);
        this.currentLoadConfig = loadConfig;
        // The pending statics are copied into locals and checked together. If any one is missing,
        // the activity closes through the base finish without creating a view.
        LoadConfig loadConfig = this.loadConfig;
        QuavivelStatusListener listener = this.pendingListener;
        ContainerCall call = this.pendingCall;
        QuavivelConfig quavivelConfig = this.pendingConfig;
        if (null == loadConfig || null == listener || null == call || null == quavivelConfig) {
            JoliLog.w(TAG, "config or listener or call is null, finish");
            super.finish();
            return;
        }

        JoliLog.i(TAG, "onCreate, config: " + currentLoadConfig);

        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        // The view is created and loaded inside onCreate, so it already exists when onResume and
        // onPause run for this instance.
        QuavivelView quavivelView = this.quavivelView = JoliboxViewProvider.get().createView(this);


        rootLayout.addView(quavivelView);

        currentCall = call;
        // Attaching links the caller's ContainerCall to this activity. onDestroy detaches it
        // again.
        call.attach(this);

        quavivelView.load(quavivelConfig, listener);
    }

    private void initWindow(){
        WindowUtils.initWindow(this);
    }

    @Override
    public void onBackPressed() {
        // The view decides asynchronously whether it may exit. Only when it allows exit does the
        // default back handling run.
        quavivelView.checkCanExit(new IQuavivelView.CheckInterruptCallback() {
            @Override
            public void onResult(boolean canExit) {
                JoliLog.i(TAG, "onBackPressed, canExit: " + canExit);
                if (canExit) {
                    QuavivelMiniAppContainerActivity.super.onBackPressed();
                }
            }
        });
    }

    @Override
    public void finish() {
        // 恢复非全屏标记后，延迟调用父类的finish
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The 1 ms post lets the window flag change take effect before the base finish runs.
        MainHandler.postDelayed(1, new Runnable() {
            @Override
            public void run() {
                QuavivelMiniAppContainerActivity.super.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The "activity" argument marks these calls as coming from the activity lifecycle.
        quavivelView.onResume("activity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        quavivelView.onPause("activity");
    }

    @Override
    protected void onDestroy() {
        // Cleanup detaches the call and clears the pending statics, so a later onCreate without a
        // new open call closes immediately. The view is removed from the layout before it is
        // destroyed.
        super.onDestroy();
        if (currentCall != null) {
            currentCall.attach(null);
        }
        this.loadConfig = null;
        this.pendingConfig = null;
        this.pendingListener = null;
        this.pendingCall = null;
        if (quavivelView != null) {
            rootLayout.removeAllViews();
            quavivelView.destroy();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Forces fontScale to 1.0, so the system font size does not scale the content. For
        // example, a device set to 1.15 gets a copied configuration with 1.0.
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
    public void setOrientation(String orientation, OrientationCallback callback) {
        // Matching is case-insensitive. "vertical" maps to portrait, and every other value maps to
        // landscape. Asking for the orientation already recorded completes at once.
        orientation = orientation.toLowerCase(Locale.ROOT);
        if (orientation.equals(this.orientation)) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        this.orientation = orientation;
        if (orientation.equals("vertical")) {
            // When the activity has already requested the target orientation and a callback is
            // present, completion is reported at once. Otherwise the orientation is requested,
            // here synchronously for both portrait and landscape.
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
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        final AtomicBoolean done = new AtomicBoolean(false);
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
                        // The flag lets the callback be invoked only once.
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
