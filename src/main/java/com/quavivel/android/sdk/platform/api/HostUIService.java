/*
 * Factories and switches through which the host app provides UI. Three flags, all false unless
 * overridden, say whether the host handles the drama exit prompt, the game exit prompt and the
 * membership dialog. The create methods build the exit and membership views for both games and
 * dramas, plus loading views for games and mini apps. Views receive a context, the relevant game,
 * drama or membership config, a LayoutConfig for placement, and an external controller interface.
 */
package com.quavivel.android.sdk.platform.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface HostUIService {
    default boolean useHostExitDramaRecommend(){
        return false;
    }

    /** 是否由 Host App 提供游戏退出引导弹窗 **/
    default boolean useHostExitGameRecommend(){
        return false;
    }
    /**
     * 是否由 Host App 提供会员弹窗，默认由 JoliSDK 在组件侧处理。
     */
    default boolean useHostMembership(){
        return false;
    }

    /** 游戏退出引导弹窗 **/
    AbsGameExitView createExitGameConfirmView(Context context, GameDetailConfig gameDetailConfig, IExternalGameController externalGameController);

    // ==================== 会员相关方法 ====================

    /**
     * 会员详情确认弹框 - 游戏侧
     *
     * @param context               上下文
     * @param membershipConfig      会员配置
     * @param layoutConfig          布局配置
     * @param externalMembershipController 外部会员控制器
     * @return 游戏会员详情确认视图
     */
    AbsMembershipDetailView createGameMembershipDetailConfirmView(
            @NonNull Context context,
            MembershipConfig membershipConfig,
            LayoutConfig layoutConfig,
            IExternalMembershipController externalMembershipController
    );

    // ==================== 退出剧集相关方法 ====================

    /**
     * 退出游戏确认视图 - 剧侧
     *
     * @param context               上下文
     * @param exitDramaConfig       剧集配置
     * @param externalGameController 外部游戏控制器
     * @param layoutConfig          布局配置
     * @return 退出确认视图
     */
    AbsDramaExitView createExitDramaGameConfirmView(
            Context context,
            DramaDetailConfig exitDramaConfig,
            IExternalGameController externalGameController,
            LayoutConfig layoutConfig
    );

    /**
     * The drama-side counterpart of createGameMembershipDetailConfirmView, with the same
     * parameters. Only the context is marked non-null.
     */
    AbsMembershipDetailView createDramaMembershipDetailConfirmView(
            @NonNull Context context,
            MembershipConfig membershipConfig,
            LayoutConfig layoutConfig,
            IExternalMembershipController externalMembershipController
    );

    // ==================== Loading View 相关方法 ====================

    /**
     * 创建游戏Loading View
     *
     * @param context 上下文
     * @return 游戏Loading View
     */
    AbsJoliLoadingView createGameLoadingView(@NonNull Context context);

    /**
     * 创建小程序Loading View
     *
     * @param context 上下文
     * @return 小程序Loading View
     */
    AbsJoliLoadingView createMiniAppLoadingView(@NonNull Context context);


}
