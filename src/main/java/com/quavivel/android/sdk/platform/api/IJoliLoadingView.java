/*
 * A contract for a loading view. Its owner pushes state through updateState using one of the three
 * LOAD_STATE constants with a progress value. It also forwards configuration changes and hands
 * over a controller and the mp id. The logo can be replaced on its own with updateLogoUrl.
 */
package com.quavivel.android.sdk.platform.api;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

public interface IJoliLoadingView {

    /**
     * 更新 Loading 状态文字信息
     *
     * @param iconUrl                   logo 的 URL
     * @param title                     logo 下的标题
     * @param state                     当前状态：
     *                                  <ul>
     *                                      <li>{@link #LOAD_STATE_LOADING} - 加载中</li>
     *                                      <li>{@link #LOAD_STATE_SUCCESS} - 加载成功</li>
     *                                      <li>{@link #LOAD_STATE_FAIL} - 加载失败</li>
     *                                  </ul>
     * @param progress                  加载进度
     * @param believeablePrimaryColor    主颜色
     * @param believeableSecondaryColor  次颜色
     */
    @SuppressLint("SetTextI18n")
    void updateState(
            String iconUrl,
            String title,
            int state,
            int progress,
            String believeablePrimaryColor,
            String believeableSecondaryColor
    );

    // 加载视图 状态 - loading
    public static final int LOAD_STATE_LOADING = 1;
    // 加载视图 状态 - success
    public static final int LOAD_STATE_SUCCESS = 2;
    // 加载视图 状态 - fail
    public static final int LOAD_STATE_FAIL    = 3;

    /**
     * 配置更新
     * @param newConfig
     */
    void changeConfiguration(Configuration newConfig);

    /**
     * 设置loading控制器
     * @param loadingViewController
     */
    void setLoadingViewController(IJoliLoadingViewController loadingViewController);

    /**
     * 原始mp_id
     * @param mpId
     */
    void initMpId(String mpId);

    /**
     * Defaults to true, and the default setOnReadyToDismissListener discards the runnable without
     * ever calling it.
     */
    default boolean canDismiss(){
        return true;
    }
    default void setOnReadyToDismissListener(Runnable runnable){};

    /**
     * The logo is non-null, while updateState accepts its iconUrl without any nullness mark.
     */
    void updateLogoUrl(@NonNull String logo);
}
