/*
 * Routes URIs from a web view to the host activity's deep-link handler and reports whether the
 * link was consumed. The view model holding that handler is looked up from the host's activity and
 * cached. A URI the handler can take is handled on a background coroutine, and the host may be
 * closed at the same time.
 */
package com.briretia.paylater.widget.webview2.utils.handler

import android.net.Uri
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.paylater.utils.handleUnknownDeepLink
import com.briretia.paylater.widget.webview2.WebViewHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import viewmodel.getViewModel

class WebDeepLinkHandler(private val hostBrowse: WebViewHost) {

    private var cachedViewModel: DeepLinkViewModel? = null

    private fun resolveViewModel(): DeepLinkViewModel? {
        // A null lookup is not kept, so a host that had no activity yet is asked again on the next
        // call.
        if (cachedViewModel != null) return cachedViewModel
        val viewModel = hostBrowse.getActivity()?.let {
            it.getViewModel(DeepLinkViewModel::class.java)
        }
        cachedViewModel = viewModel
        return viewModel
    }

    fun handleDeepLink(uri: Uri): Boolean {
        val deepLinkViewModel = resolveViewModel()
        val deepLinkHandler = deepLinkViewModel?.deepLinkHandler
        val canHandleDeepLink = deepLinkHandler?.checkDeepLink(uri)
        // A null parse result, from a missing activity or handler, and a URL that is no app link
        // match neither branch and return false.
        if (canHandleDeepLink == DeepLinkParseResult.CAN_HANDLE) {
            uri.getQueryParameter("referenceId")?.let {
                if (it.isNotEmpty()) {
                    hostBrowse.getReferenceParams()?.let { customReferenceParams ->
                        customReferenceParams.put("referenceId", it)
                    }
                }
            }
            // Handling runs on IO without being awaited, so the close check and the true return
            // happen before the link is handled.
            GlobalScope.launch(Dispatchers.IO) {
                deepLinkHandler?.handleDeepLink(uri.toString())
            }

            if ("1" == uri.getQueryParameter("close")) {
                hostBrowse.finish()
            }
            return true
        } else if (canHandleDeepLink == DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE) {
            hostBrowse.getActivity()?.let { handleUnknownDeepLink(it) }
            return true
        }
        return false
    }
}
