/*
 * Dependencies the web container needs from its host. closePage is required; the menu bar style
 * defaults to 1, the drama domain to a fixed string, and both paddings to 0.
 */
package com.quavivel.android.sdk.platform.api;

public interface IJoliWebContainerDepend {

    void closePage();

    /**
     * MenuBar 的显示方式，默认 1
     */
    default int menuBarStyle() {
        return 1;
    }
    /**
     * 剧集域名
     */
    default String getDramaDomain(){
        return "shows.example";
    }

    default int statusBarPadding(){
        return 0;
    }

    default int navBottomBarPadding(){
        return 0;
    }
}
