/*
 * The base of the app's web chrome clients: the platform's default handling, which a client
 * falls back to for what it does not take itself.
 */
package chromeclient

import android.webkit.WebChromeClient

open class BaseWebChromeClient : WebChromeClient()
