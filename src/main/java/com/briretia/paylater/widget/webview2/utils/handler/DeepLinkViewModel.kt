/*
 * Holds the app's deep-link handler for a screen that shows web pages, so the page's links are
 * opened by the one handler the app component provides.
 */
package com.briretia.paylater.widget.webview2.utils.handler

import androidx.lifecycle.ViewModel
import com.briretia.paylater.deeplink.DeepLinkHandler

class DeepLinkViewModel(val deepLinkHandler: DeepLinkHandler) : ViewModel()
