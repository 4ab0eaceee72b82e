/*
 * Forwards every page-load progress update from the WebView, usually 0 to 100, to the supplied
 * listener after the default handling.
 */
package webview

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressWebChromeClient(private val onProgressChangedListener: (WebView?, Int) -> Unit) :
    WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChangedListener(view, newProgress)
    }
}
