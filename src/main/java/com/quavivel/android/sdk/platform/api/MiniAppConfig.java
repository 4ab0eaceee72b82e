/*
 * Public-field parameters for opening a mini app: an id, an orientation string, an optional custom
 * path and an optional string map. The create overloads fill omitted values with null. Only the
 * one-argument form sets an orientation, "VERTICAL", so create(id, null) leaves orientation null.
 */
package com.quavivel.android.sdk.platform.api;

import java.util.Map;

public class MiniAppConfig {
    public String mpId;
    public String orientation;
    public String customPath;
    public Map<String, String> customParams;

    public MiniAppConfig(String mpId, String orientation, String customPath, Map<String, String> customParams) {
        this.mpId = mpId;
        this.orientation = orientation;
        this.customPath = customPath;
        // The map is stored by reference, so later changes the caller makes to it show through in
        // this config.
        this.customParams = customParams;
    }

    public static MiniAppConfig create(String mpId, String orientation, String customPath, Map<String, String> customParams) {
        return new MiniAppConfig(mpId, orientation, customPath, customParams);
    }

    public static MiniAppConfig create(String mpId) {
        return new MiniAppConfig(mpId, "VERTICAL", null, null);
    }

    public static MiniAppConfig create(String mpId, String orientation) {
        return new MiniAppConfig(mpId, orientation, null, null);
    }

    public static MiniAppConfig create(String mpId, String orientation, String customPath) {
        return new MiniAppConfig(mpId, orientation, customPath, null);
    }
}
