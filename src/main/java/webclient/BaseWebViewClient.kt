package webclient

import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.config.LoadState

/**
 * Told by the web container (WebViewLayout.setup with a client) how the page's load goes; keeps
 * the last state for its screen. A screen's subclass may report another state than it is told.
 */
open class BaseWebViewClient(val host: WebViewHost) {
    var loadState: LoadState = LoadState.Initialized
        private set

    open fun onLoadStateChanged(state: LoadState) {
        loadState = state
    }
}
