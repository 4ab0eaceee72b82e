package com.briretia.paylater.deeplink

import android.net.Uri
import android.util.Base64
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.widget.webview2.Argument
import org.json.JSONObject
import proto.ActionOuterClass.Action

/**
 * Opens the app's links. A link names its [LinkType] by its host or last path segment, or, as the
 * app's entry links do (`<scheme>://<host>/entry?q=<Base64 of {"type": .., "query": {..}}>`), by
 * the type in its `q` JSON, whose query goes to the page. A [LinkType] opens its web page in the
 * app's web view; a link whose path is the route of one of the app's linkable pages (the scan check's link to
 * `/path/bnpl/payment_create_page?merchantId=..`, a page's link to `/path/search?source=..`) opens that page with its query as string extras;
 * another plain http(s) URL opens in the web view as it is.
 */
class DeepLinkHandler {
    /** [extraParams] go on the page's query; [addToBackstack] false replaces nothing else. */
    fun handleLink(linkType: LinkType, extraParams: Map<String, String>, addToBackstack: Boolean) {
        val url = Uri.parse(AppEnv.getBaseUrl() + linkType.path).buildUpon()
            .apply { extraParams.forEach { (key, value) -> appendQueryParameter(key, value) } }
            .build().toString()
        openWebPage(url, addToBackstack)
    }

    /**
     * CAN_HANDLE for a link to a known [LinkType] or an app page, CAN_NOT_HANDLE_UNKNOWN_TYPE for an entry link
     * whose type this version does not know (or whose `q` does not read), NOT_DEEP_LINK otherwise.
     */
    fun checkDeepLink(uri: Uri): DeepLinkParseResult = when {
        linkTypeOf(uri) != null || pageOf(uri) != null -> DeepLinkParseResult.CAN_HANDLE
        isEntryLink(uri) -> DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE
        else -> DeepLinkParseResult.NOT_DEEP_LINK
    }

    /**
     * Opens [url] when it is one of the app's links, with its query as the page's params, or in
     * the web view when it is a plain http(s) URL. An unknown app link is left to the caller.
     * An [action] is tracked on [location] with [extraMap] ([immediately]: uploaded at once); with
     * [needLogin] and no user signed in, the sign-in page opens instead.
     */
    fun handleDeepLink(
        url: String?,
        action: Action? = null,
        location: PageInfo? = null,
        extraMap: Map<String, String>? = null,
        immediately: Boolean = false,
        needLogin: Boolean = false,
    ) {
        val uri = Uri.parse(url ?: return)
        action?.let { AnalyticsTracker.track(it, location, params = extraMap, immediately = immediately) }
        if (needLogin && !PaylaterApp.getInstance().userRepo.isLoggedIn()) {
            ARouter.getInstance().build(LOGIN_ROUTE).navigation()
            return
        }
        val linkType = linkTypeOf(uri)
        val page = if (linkType == null) pageOf(uri) else null
        if (linkType != null) {
            val params = entryOf(uri)?.query
                ?: uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
            handleLink(linkType, params, true)
        } else if (page != null) {
            uri.queryParameterNames.forEach { page.withString(it, uri.getQueryParameter(it)) }
            page.navigation()
        } else if (!isEntryLink(uri) && (uri.scheme == "http" || uri.scheme == "https")) {
            openWebPage(url, true)
        }
    }

    /** The app's link type of [uri]; null when it is none of the app's links. */
    fun resolveDeepLink(uri: Uri): DeepLinkInfo? = linkTypeOf(uri)?.let { DeepLinkInfo(it) }

    /**
     * Opens [uri] as [handleDeepLink] does; first: whether it was opened (an app link of a known
     * type or a plain http(s) URL), second: its link type.
     */
    fun resolve(uri: Uri): Pair<Boolean, LinkType?> {
        val linkType = linkTypeOf(uri)
        val handled = linkType != null || pageOf(uri) != null ||
            (!isEntryLink(uri) && (uri.scheme == "http" || uri.scheme == "https"))
        if (handled) handleDeepLink(uri.toString())
        return handled to linkType
    }

    private fun openWebPage(url: String, addToBackstack: Boolean) {
        ARouter.getInstance().build(WEB_VIEW_ROUTE)
            .withSerializable("arguments", Argument(loadURL = url))
            .withBoolean("addToBackstack", addToBackstack)
            .navigation()
    }

    /** The linkable app page whose route is [uri]'s path; null when no linkable page has that route. */
    private fun pageOf(uri: Uri): Postcard? {
        if (isEntryLink(uri)) return null
        val path = uri.path?.takeIf { it.length > 1 } ?: return null
        if (path !in LINKABLE_PAGES) return null
        return runCatching { ARouter.getInstance().build(path).also { LogisticsCenter.completion(it) } }
            .getOrNull()?.takeIf { it.type == RouteType.ACTIVITY }
    }

    private fun linkTypeOf(uri: Uri): LinkType? {
        if (isEntryLink(uri)) {
            val type = entryOf(uri)?.type ?: return null
            return LinkType.entries.firstOrNull { it.name == type }
        }
        return LinkType.entries.firstOrNull { it.path == uri.host || it.path == uri.lastPathSegment }
    }

    private fun isEntryLink(uri: Uri): Boolean =
        uri.isHierarchical && uri.lastPathSegment == ENTRY_PATH && uri.getQueryParameter("q") != null

    /** The type and query an entry link's `q` names; null when it is no entry link or does not read. */
    private fun entryOf(uri: Uri): Entry? {
        if (!isEntryLink(uri)) return null
        return runCatching {
            val json = JSONObject(String(Base64.decode(uri.getQueryParameter("q"), Base64.DEFAULT), Charsets.UTF_8))
            val query = json.optJSONObject("query")
            Entry(
                json.getString("type"),
                query?.keys()?.asSequence()?.associateWith { query.get(it).toString() }.orEmpty(),
            )
        }.getOrNull()
    }

    private data class Entry(val type: String, val query: Map<String, String>)

    private companion object {
        const val WEB_VIEW_ROUTE = "/path/default_web_view"
        const val LOGIN_ROUTE = "/path/login"
        const val ENTRY_PATH = "entry"
        val LINKABLE_PAGES = setOf("/path/bnpl/payment_create_page", "/path/search")
    }
}

/** What the app knows of one of its links: its [linkType]. */
data class DeepLinkInfo(val linkType: LinkType)
