/*
 * Lets the host app run leaderboard handling for games. useHostGameLeaderboard, false unless
 * overridden, reports whether the host provides leaderboards at all. Data is read either at once
 * as a JSONObject or from a server through a JoliCallback. Processing is started and stopped per
 * game id, and the current user's score and rank are pushed with leaderboardDataUpdateMyData.
 */
package com.quavivel.android.sdk.platform.api;

import com.quavivel.android.sdk.platform.api.core.JoliCallback;

import org.json.JSONObject;

/**
 * 游戏接口实现层，由HOST来作排行榜业务
 */
public interface HostGameService {

    // ==================== 排行榜相关方法 ====================
    /**
     * 获取所有排行榜数据
     *
     * @param gameId 游戏ID
     */
    JSONObject getAllLeaderboardDataByGameId(String gameId);

    /**
     * 获取所有排行榜数据（从服务端获取）
     *
     * @param gameId   游戏ID
     * @param callback 回调函数
     */
    void getAllLeaderboardDataByGameIdByServer(String gameId, JoliCallback<JSONObject> callback);

    /**
     * 开始处理排行榜数据
     *
     * @param gameId 游戏ID
     */
    void startProcessLeaderboardDataByGameId(String gameId);

    /**
     * 停止处理排行榜数据
     *
     * @param gameId 游戏ID
     */
    void stopProcessLeaderboardDataByGameId(String gameId);

    /**
     * 清空所有排行榜数据
     */
    void clearAllLeaderboardData();

    /**
     * 更新当前用户的排行榜数据到 host 上
     *
     * @param gameId 游戏ID
     * @param score  分数
     * @param rank   排名
     */
    void leaderboardDataUpdateMyData(String gameId, int score, int rank);

    /**
     * 是否由 Host App 提供排行榜
     *
     * @return true: 使用 Host 排行榜；false: 不使用
     */
    default boolean useHostGameLeaderboard() {
        return false;
    }
}
