package interceptor

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.utils.handler.WebDeepLinkHandler

/**
 * The interceptor the payment web pages ask first about each link they open: the app's deep-link
 * handling, as on the app's other web pages. An app link opens its screen (an unknown one shows the
 * unknown-link prompt) instead of loading in the page; any other link loads in the page.
 */
object UrlInterceptorProvider {
    fun interface UrlInterceptor {
        /** True when [url] was taken out of the page. */
        fun intercept(activity: FragmentActivity, url: String): Boolean
    }

    private val deepLinks = UrlInterceptor { activity, url ->
        WebDeepLinkHandler(WebViewBridge(activity)).handleDeepLink(Uri.parse(url))
    }

    fun currentInterceptor(): UrlInterceptor? = deepLinks
}
