/*
 * Answers whether the app runs as an instant app. The answer is cached in static fields for one
 * application context, and all access is serialized on the class lock.
 */
package app.permission;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppChecker {
    private static Context cachedContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context previousContext = cachedContext;
        // A cached answer is reused only when both fields are set and the very same application
        // context object is passed; any other context recomputes and replaces the cache.
        if (!(previousContext == null || cachedResult == null)) {
            if (previousContext == applicationContext) {
                return cachedResult.booleanValue();
            }
        }
        cachedResult = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedResult = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            // Older platforms: the instant apps runtime class is only present inside an instant app.
            try {
                // Before O, the answer is true when the caller's class loader can load this
                // runtime class, and false on ClassNotFoundException.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException unused) {
                cachedResult = Boolean.FALSE;
            }
        }
        cachedContext = applicationContext;
        return cachedResult.booleanValue();
    }
}
