/*
 * Wraps a Context for permission, package and app-op queries. Most methods delegate straight to
 * the PackageManager and let NameNotFoundException reach the caller. isCallingInstantApp picks its
 * check by caller: the cached self-check in InstantAppChecker for this process, or the platform
 * lookup for others.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public int checkCallingPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel2(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up ApplicationInfo with flags 0 and then asks the PackageManager for that
        // application's label.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isCallingInstantApp() {
        // When the calling uid equals this process's uid, the caller is this app, so the cached
        // self-check answers.
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp2(this.context);
        }
        // Any other caller needs the O-and-later lookup; on older platforms, or when the uid has
        // no name, the result is false.
        if (PlatformVersion.isAtLeastO()) {
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    public final boolean checkAppOpPackage(int uid, String packageName) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                // checkPackage throws SecurityException when the uid does not own the package; the
                // catch maps that to false, and a normal return gives true.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            // This exception is not a SecurityException, so the catch below does not turn it into
            // false and it reaches the caller.
            throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        } catch (SecurityException unused) {
            return false;
        }
    }
}
