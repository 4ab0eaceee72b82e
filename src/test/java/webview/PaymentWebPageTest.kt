/*
 * Tests for the payment web page (PaymentWebViewActivity) as a caller sees it. A CallerActivity
 * launches the page through ActivityResultHelper with arguments from createArguments. The page is
 * built from the intent the caller started, and WebViewClient events are fed to the page's web
 * view by hand. The page's result code and intent are then handed back to the caller with
 * receiveResult, so the helper's callback records the order id and a PaymentResult. One test
 * checks that only the exact callback URL ends the page and that its query becomes the result's
 * extras; the other checks that a main-frame load error ends it as a Failure.
 */
package webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import com.briretia.commonbiz.R
import com.briretia.core.utils.AppEnv
import com.briretia.payment.channel.PaymentChannel
import com.briretia.payment.channel.base.PaymentWebViewActivity
import com.briretia.paylater.BackendTest
import com.briretia.payment.channel.base.WebConfig
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.PaymentResult

@RunWith(RobolectricTestRunner::class)
class PaymentWebPageTest : BackendTest() {
    /** A screen that starts the payment page as a caller does: through ActivityResultHelper. */
    class CallerActivity : ComponentActivity() {
        /**
         * Every delivered result is collected; the tests call single() to assert that exactly one
         * arrives.
         */
        val results = ArrayList<Pair<String, PaymentResult>>()
        /**
         * Set in onCreate, so the caller must go through setup before helper is used.
         */
        internal lateinit var helper: ActivityResultHelper

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // "order-7" is the id handed back with every result.
            helper = ActivityResultHelper("order-7", this) { id, result -> results += id to result }
        }
    }

    private val channel = PaymentChannel.E_Wallet("E_WALLET")
    private val pageUrl = AppEnv.getBaseUrl() + "pay/auth"
    private val callbackUrl = AppEnv.getBaseUrl() + "pay/callback"

    /** Opens the page from a caller; gives the caller, the page, its start intent and its web view. */
    private fun openPage(): PageRun {
        // setup() runs onCreate, which creates the helper.
        val caller = Robolectric.buildActivity(CallerActivity::class.java).setup().get()
        // The config carries both URLs; an empty bundle means no extra arguments.
        caller.helper.launch(createArguments(channel, WebConfig(pageUrl, callbackUrl), bundleOf()))
        // Robolectric does not start the page itself; the intent is taken from the caller's
        // started-for-result queue.
        val started = shadowOf(caller).nextStartedActivityForResult.intent
        val page = Robolectric.buildActivity(PaymentWebViewActivity::class.java, started).setup().get()
        // single() fails unless the page holds exactly one fragment, and that fragment's root view
        // is the WebViewLayout.
        val webView = (page.supportFragmentManager.fragments.single().requireView() as WebViewLayout).webView!!
        return PageRun(caller, page, started, webView)
    }

    private data class PageRun(val caller: CallerActivity, val page: Activity, val started: Intent, val webView: WebView) {
        /**
         * Read from the shadow on each access, so it is the client the page currently has
         * installed.
         */
        val client get() = shadowOf(webView).webViewClient
        /**
         * Hands the page's result back to the caller as the system would when the page finishes;
         * without this, the helper's callback never runs.
         */
        fun deliver() = shadowOf(caller).receiveResult(started, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    @Test
    fun theCallbackUrlEndsThePageWithItsQueryAsTheResult() {
        val run = openPage()
        assertEquals(pageUrl, shadowOf(run.webView).lastLoadedUrl)

        // The channel's own pages, and a URL that only starts like the callback, stay in the page.
        run.client.onPageStarted(run.webView, "$pageUrl/otp?step=2", null)
        // "callbacks" only shares the callback URL's leading text, so a bare prefix test is not
        // what ends the page.
        run.client.onPageStarted(run.webView, "${callbackUrl}s?status=paid", null)
        assertFalse(run.page.isFinishing)

        // The callback path with a query finishes the page with RESULT_OK.
        run.client.onPageStarted(run.webView, "$callbackUrl?status=paid&ref=42", null)
        assertTrue(run.page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(run.page).resultCode)
        run.deliver()
        val (id, result) = run.caller.results.single()
        assertEquals("order-7", id)
        // The cast fails the test if the result is not a Success.
        result as PaymentResult.Success
        assertTrue(result.channel.isSame(channel))
        assertEquals("paid", result.extras!!.getString("status"))
        // Each query parameter becomes a string extra: status=paid gives "paid" and ref=42 gives
        // "42".
        assertEquals("42", result.extras!!.getString("ref"))
    }

    @Test
    fun aPageThatDoesNotLoadEndsAsAFailureWithTheReason() {
        val run = openPage()
        // A main-frame GET for the page URL, so the error counts as the page itself failing to
        // load.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(pageUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Reporting the error is enough to finish the page.
        run.client.onReceivedError(run.webView, request, error)
        assertTrue(run.page.isFinishing)
        run.deliver()
        val result = run.caller.results.single().second as PaymentResult.Failure
        // The message is the app's loading_error string, not the error's own description.
        assertEquals(run.page.getString(R.string.loading_error), result.message)
    }
}
