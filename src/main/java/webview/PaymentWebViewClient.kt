/*
 * Watches a payment page inside a WebView and reports its progress as AuthPageStatus values. When
 * the page navigates to the configured callback URL, it closes the hosting activity with
 * RESULT_OK. All callbacks share the status field, and it never moves to a lower enum ordinal, so
 * an earlier state is not reported once a later one is set. Link loads are offered to the current
 * interceptor first.
 */
package webview

import interceptor.UrlInterceptorProvider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import com.briretia.payment.channel.base.AuthPageStatus
import com.briretia.payment.channel.base.PaymentWebViewActivity
import com.briretia.payment.channel.base.WebConfig

class PaymentWebViewClient(
    private val context: FragmentActivity,
    private val webConfig: WebConfig?,
    private val statusCallback: ((AuthPageStatus) -> Unit)?
) : WebViewClient() {

    private var status: AuthPageStatus? = null

    /**
     * Exceptions thrown by the listener are swallowed, so a failing callback cannot break the
     * WebView callbacks.
     */
    private fun notifyStatus() {
        runCatching {
            status?.let { statusCallback?.invoke(it) }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Only the first finished page reports Loaded; later pages, or any state already set,
        // leave the status unchanged.
        if (status == null) {
            status = AuthPageStatus.Loaded
            notifyStatus()
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val callbackUrl = webConfig?.callbackUrl
        if (!callbackUrl.isNullOrEmpty() && !url.isNullOrEmpty()) {
            if (matchesCallbackUrl(url, callbackUrl)) {
                val intent = Intent()
                val query =
                    runCatching {
                        Uri.parse(url).run {
                            queryParameterNames.associateWith {
                                getQueryParameter(it)
                            }
                        }
                    }.getOrNull()
                // Each query parameter becomes a string extra, and pairs with a null value are
                // dropped. If parsing fails, the result intent carries no extras.
                query?.forEach { (t, u) -> if (t != null && u != null) intent.putExtra(t, u) }
                context.setResult(Activity.RESULT_OK, intent)
                // CallbackEnded is reported at most once, and only when the current state has a
                // lower ordinal.
                if (status == null || status!!.ordinal < AuthPageStatus.CallbackEnded.ordinal) {
                    status = AuthPageStatus.CallbackEnded
                    notifyStatus()
                }
                // Finishing after setResult delivers RESULT_OK and the query extras to whoever
                // launched the activity.
                context.finish()
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        if (context is PaymentWebViewActivity) {
            if (request?.isForMainFrame == true) {
                context.onMainFrameError()
            }
        }
        // The comparison is <= rather than <, so repeated errors are reported each time, while a
        // state with a higher ordinal is kept.
        if (status == null || status!!.ordinal <= AuthPageStatus.Error.ordinal) {
            status = AuthPageStatus.Error
            notifyStatus()
        }
    }

    /**
     * Prefix match with a boundary check. With a callbackUrl ending in "cb", "cb?x=1" and
     * "cb/next" match but "cbx" does not. A callbackUrl that already ends in a separator matches
     * any continuation.
     */
    private fun matchesCallbackUrl(url: String, callbackUrl: String): Boolean {
        if (!url.startsWith(callbackUrl)) return false
        if (url.length == callbackUrl.length) return true
        if (callbackUrl.last() in "/?#&=") return true
        return url[callbackUrl.length] in "/?#"
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (!url.isNullOrEmpty()) {
            // A true result means the interceptor handled the URL, so the WebView does not load
            // it.
            if (UrlInterceptorProvider.currentInterceptor()?.intercept(context, url) == true) {
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

}
