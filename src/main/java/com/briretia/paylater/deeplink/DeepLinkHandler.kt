package com.briretia.paylater.deeplink

import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.widget.webview2.Argument

/** Opens the app's links: a [LinkType] opens its web page in the app's web view. */
class DeepLinkHandler {
    /** [extraParams] go on the page's query; [addToBackstack] false replaces nothing else. */
    fun handleLink(linkType: LinkType, extraParams: Map<String, String>, addToBackstack: Boolean) {
        val url = Uri.parse(AppEnv.getBaseUrl() + linkType.path).buildUpon()
            .apply { extraParams.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
        ARouter.getInstance().build(WEB_VIEW_ROUTE)
            .withSerializable("arguments", Argument(loadURL = url))
            .withBoolean("addToBackstack", addToBackstack)
            .navigation()
    }

    private companion object {
        const val WEB_VIEW_ROUTE = "/path/default_web_view"
    }
}
