/*
 * Holds process-wide liveness settings in package-private static fields and forwards setup and
 * queries to a native layer. The public initialize method passes empty key strings to
 * initWithKeys. That method warns when a key is given, resolves the market alias and calls
 * initWithKeyAndAlias. It rejects an empty alias, calls attach, then passes keys, version, package
 * name and device id to NativeBridge.init. Getters such as getTimeout fall back through several
 * sources.
 */
package aai.liveness;

import ai.advance.liveness.lib.Market;

import a.DetectionCallback;
import g.DeviceProfile;
import g.Logger;
import g.NativeConfig;
import i.DeviceUtils;
import j.BaseSdk;

import android.app.Application;
import android.text.TextUtils;

import com.datavisor.vangogh.face.DVTokenClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 活体检测sdk主类
 */
public class GuardianLivenessDetectionSDK extends BaseSdk {

    /**
     * Zero means unset, which makes getTimeout fall back to the native value and then to 600.
     */
    static int timeout;
    static boolean customDetection;
    static DetectionCallback listener;

    /**
     * Each setDetectionTypes call replaces this with a fixed-size list backed by the varargs
     * array.
     */
    static List<Detector.DetectionType> detectionTypes = new ArrayList<>();
    static long networkTimeout = 10000L;
    static long requestTimeout = 50000L;
    static int defaultMode = DeviceProfile.getDefaultMode();
    static boolean initialized = false;
    static int tokenLifetime = 60;

    /**
     * Any Throwable from getInstance is swallowed and null is returned, so callers must check for
     * null.
     */
    static DVTokenClient getTokenClient() {
        try {
            return DVTokenClient.getInstance(getContext());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Uses NativeConfig only while the debug flag is set. Otherwise it uses the mode that
     * DeviceProfile gave once, when this class was initialised.
     */
    public static int getDetectionMode() {
        return debug ? NativeConfig.getDebugMode() : defaultMode;
    }

    public static String getSdkConfig() {
        return NativeBridge.getConfigString();
    }

    public static String getVersionName() {
        return "3.1.5";
    }

    public static void initialize(Application context, Market market, boolean displayName) {
        initWithKeys(context, "", "", market, displayName);
    }

    public static String getSdkVersion() {
        return "3.1.5";
    }

    /**
     * Example: with timeout 0 and a native value of 0 the result is 600; with timeout 30 the
     * native value is never read.
     */
    public static int getTimeout() {
        int timeout = GuardianLivenessDetectionSDK.timeout;
        if (timeout == 0) {
            timeout = NativeBridge.getTimeoutValue();
        }
        if (timeout == 0) {
            timeout = 600;
        }
        return timeout;
    }

    @Deprecated
    public static void initWithKeys(Application context, String bizToken, String aliasKey, Market market, boolean displayName) {
        // A null or empty key skips the warning, so initialize, which passes "", never logs it.
        if (!TextUtils.isEmpty(bizToken)) {
            Logger.warn("Static key authentication method is not secure, we will no longer support this authentication method in the future, please use license authentication method as soon as possible.");
        }

        // market must be non-null, since its alias is read here.
        initWithKeyAndAlias(context, bizToken, aliasKey, market.getAlias(), displayName);
    }

    @Deprecated
    public static void initWithKeyAndAlias(Application context, String bizToken, String aliasKey, String aliasName, boolean displayName) {
        // Both null and empty aliases are rejected before anything is attached or initialised.
        if (TextUtils.isEmpty(aliasName)) {
            throw new RuntimeException("Market alias can not be empty!");
        }

        attach(context);
        // trim is called on both keys, so null keys throw NullPointerException here.
        NativeBridge.init(
                bizToken.trim(),
                aliasKey.trim(),
                getSdkVersion(),
                context.getPackageName(),
                aliasName,
                "release",
                displayName,
                DeviceUtils.getDeviceId(context));
    }

    /**
     * The flag and the list are stored together, and an empty varargs call gives an empty list.
     */
    public static void setDetectionTypes(boolean customDetection, Detector.DetectionType... detectionTypes) {
        GuardianLivenessDetectionSDK.customDetection = customDetection;
        GuardianLivenessDetectionSDK.detectionTypes = Arrays.asList(detectionTypes);
    }

    public static void setListener(DetectionCallback listener) {
        GuardianLivenessDetectionSDK.listener = listener;
    }

    public static String processString(String request) {
        return NativeBridge.process(request);
    }

    public static void setDebugMode(boolean debug) {
        NativeBridge.setDebug(debug);
    }

    public static boolean isDeviceSupported() {
        // Both the JNI check and a device profile for the current detection mode are required.
        // Every failing call reports DEVICE_NOT_SUPPORT again.
        boolean supported = LivenessJNI.isSupported() && DeviceProfile.getProfile(getDetectionMode()) != null;
        if (!supported) {
            ErrorReporter.report(ErrorCode.DEVICE_NOT_SUPPORT);
        }

        return supported;
    }

    public enum DetectionLevel {
        EASY,
        NORMAL,
        HARD
    }
}
