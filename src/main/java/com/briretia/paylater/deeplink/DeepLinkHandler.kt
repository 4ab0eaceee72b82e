package com.briretia.paylater.deeplink

import android.net.Uri
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.deeplink.DeepLinkParseResult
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

    /** Whether [uri] names one of the app's links (its host or last path segment is a [LinkType] path). */
    fun checkDeepLink(uri: Uri): DeepLinkParseResult =
        if (linkTypeOf(uri) != null) DeepLinkParseResult.CAN_HANDLE else DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE

    /** Opens [url] when it is one of the app's links, with its query as the page's params. */
    fun handleDeepLink(url: String?) {
        val uri = Uri.parse(url ?: return)
        val linkType = linkTypeOf(uri) ?: return
        handleLink(linkType, uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }, true)
    }

    private fun linkTypeOf(uri: Uri): LinkType? =
        LinkType.entries.firstOrNull { it.path == uri.host || it.path == uri.lastPathSegment }

    private companion object {
        const val WEB_VIEW_ROUTE = "/path/default_web_view"
    }
}
