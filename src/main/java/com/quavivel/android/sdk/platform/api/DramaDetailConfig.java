/*
 * A mutable set of parameters for opening a drama episode: public fields with defaults, filled
 * through a two-argument constructor or three create overloads. Each overload builds on the
 * previous one. The six-argument create sets the optional fields and keeps the default domain when
 * none is given. The eight-argument create calls it, then adds the location fields.
 */
package com.quavivel.android.sdk.platform.api;

import android.text.TextUtils;

public class DramaDetailConfig {
    /**
     * 剧 ID
     */
    public String dramaId;
    /**
     * 集数
     */
    public int episodeNum;
    /**
     * 剧名（可选）
     */
    public String dramaName;
    /**
     * 播放进度
     */
    public int playbackPercent = 0;
    /**
     * 返回 App
     */
    public boolean backToApp = false;
    /**
     * drama 域名，可选的http domain 域名
     */
    public String dramaDomain = "shows.example";
    /**
     * 跳转的界面
     */
    public String fromLocation = "";
    /**
     * 跳转的tabs
     */
    public String fromSublocation = "";

    /**
     * 构造方法
     * @param dramaId 剧 ID
     * @param episodeNum 集数
     */
    public DramaDetailConfig(String dramaId, int episodeNum) {
        // Only the id and episode are required here. Every other field keeps its initializer until
        // a create overload or the caller assigns it.
        this.dramaId = dramaId;
        this.episodeNum = episodeNum;
    }

    /**
     * 静态工厂方法
     * @param dramaId 剧 ID
     * @param episodeNum 集数
     * @return DramaDetailConfig 实例
     */
    public static DramaDetailConfig create(String dramaId, int episodeNum) {
        // Same as calling the constructor directly.
        return new DramaDetailConfig(dramaId, episodeNum);
    }

    /**
     * 静态工厂方法 - 完整参数
     * @param dramaId 剧 ID
     * @param dramaName 剧名
     * @param episodeNum 集数
     * @param playbackPercent 播放进度
     * @param backToApp 返回 App
     * @param dramaDomain 剧host
     * @return DramaDetailConfig
     */
    public static DramaDetailConfig create(String dramaId, String dramaName, int episodeNum,
                                           int playbackPercent, boolean backToApp, String dramaDomain) {
        DramaDetailConfig config = new DramaDetailConfig(dramaId, episodeNum);
        config.dramaName = dramaName;
        config.backToApp = backToApp;
        // The percent is stored as given with no range check, so 150 or -1 is kept unchanged.
        config.playbackPercent = playbackPercent;
        // TextUtils.isEmpty treats null and an empty string alike. Passing either keeps the
        // field's default domain; any other string replaces it.
        if (!TextUtils.isEmpty(dramaDomain)) {
            config.dramaDomain = dramaDomain;
        }
        return config;
    }

    /**
     * 静态工厂方法 - 完整参数
     * @param dramaId 剧 ID
     * @param dramaName 剧名
     * @param episodeNum 集数
     * @param playbackPercent 播放进度
     * @param backToApp 返回 App
     * @param dramaDomain 剧host
     * @param location 跳转界面
     * @param sublocation 跳转tabs
     * @return DramaDetailConfig
     */
    public static DramaDetailConfig create(String dramaId, String dramaName, int episodeNum,
                                           int playbackPercent, boolean backToApp, String dramaDomain, String location, String sublocation) {
        DramaDetailConfig config = create(dramaId,dramaName,episodeNum, playbackPercent, backToApp, dramaDomain);
        // Location and sublocation are copied as given, so passing null here replaces their
        // empty-string defaults with null, unlike dramaDomain, which is guarded.
        config.fromLocation = location;
        config.fromSublocation = sublocation;
        return config;
    }
}
