/*
 * Keeps a settable reference to the current activity, which stays null until setCurrentActivity is
 * called. On creation it starts the Flutter loader's initialization, calling AppStartMetrics.s
 * before super.onCreate and AppStartMetrics.t after the loader start.
 */
package io.flutter.app;

import android.app.Activity;
import android.app.Application;

import io.flutter.FlutterInjector;
import io.sentry.android.core.performance.AppStartMetrics;

/**
 * Extension of {@link android.app.Application}, meant for use by applications
 * that wish to use Flutter.
 */
public class FlutterApplication extends Application
{

    private Activity mCurrentActivity = null;

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    @Override
    public void onCreate() {
        AppStartMetrics.s(this);
        super.onCreate();
        FlutterInjector.instance().flutterLoader().startInitialization(this);
        AppStartMetrics.t(this);
    }
}
