/*
 * An immutable holder for a bottom margin, built with the no-argument constructor (margin 0), the
 * int constructor, or create. create names its argument in dp but stores the value unconverted.
 */
package com.quavivel.android.sdk.platform.api;

/**
 * 布局配置类
 */
public class LayoutConfig {

    // ==================== 布局配置 ====================

    /** 底部外边距 */
    private final int bottomMargin;

    public LayoutConfig() {
        this.bottomMargin = 0;
    }

    /**
     * 创建布局配置
     *
     * @param bottomMarginDp 底部外边距
     * @return 布局配置实例
     */
    public static LayoutConfig create(int bottomMarginDp) {
        return new LayoutConfig(bottomMarginDp);
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public LayoutConfig(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

}
