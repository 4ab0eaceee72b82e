/*
 * Hosts PpobWebViewFragment directly in a FragmentActivity with initialUrl, title and extra
 * arguments, then drives its WebView through Robolectric's shadow. The tests check loaded URLs and
 * back history, and call its WebViewClient straight with hand-built requests and errors. The extra
 * argument is a JSON string read for the order history entry; the tests cover a full one, an empty
 * link, bad JSON and none at all.
 */
package com.briretia.paylater.moudle.stylewebview

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.stylewebview.ppob.PpobWebViewFragment
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The PPOB page, hosted in a plain fragment container with the arguments its style page gives it. */
@RunWith(RobolectricTestRunner::class)
class PpobWebViewTest : BackendTest() {
    private val pageUrl = AppEnv.getBaseUrl() + "ppob"

    private fun open(extra: String?): FragmentActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // extra may be null; the page still loads initialUrl in that case, as the retry test
        // shows.
        val page = PpobWebViewFragment().apply {
            arguments = bundleOf("initialUrl" to pageUrl, "title" to "Pulsa", "extra" to extra)
        }
        // commitNow builds the fragment's view synchronously, so callers can read its views as
        // soon as open returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return host
    }

    private fun FragmentActivity.view(id: Int): View = findViewById(id)
    private val FragmentActivity.webView get() = findViewById<WebView>(R.id.web_view)

    /**
     * A minimal GET request, where mainFrame decides whether a failure belongs to the page itself
     * or to one of its resources.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A network failure passed to onReceivedError; only when it comes with a main-frame request
     * does it bring up the error view.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
    }

    @Test
    fun theOrderHistoryEntryShowsItsBadgeAndOpensItsLink() {
        val historyUrl = AppEnv.getBaseUrl() + "change-phone-number"
        val host = open("""{"orderHistoryUrl":"$historyUrl","orderHistoryBadge":true}""")
        assertEquals(pageUrl, shadowOf(host.webView).lastLoadedUrl)
        assertEquals("Pulsa", host.findViewById<android.widget.TextView>(R.id.tv_title).text.toString())
        assertEquals(View.VISIBLE, host.view(R.id.order_history).visibility)
        assertEquals(View.VISIBLE, host.view(R.id.order_history_dot).visibility)

        // Clicking the entry hides the badge at once and starts DefaultWebViewActivity with the
        // history link as its loadURL.
        host.view(R.id.order_history).performClick()
        assertEquals(View.GONE, host.view(R.id.order_history_dot).visibility)
        val next = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(DefaultWebViewActivity::class.java.name, next.component?.className)
        assertEquals(historyUrl, (next.getSerializableExtra("arguments") as Argument).loadURL)
    }

    @Test
    fun withoutAnOrderHistoryLinkOrWithBadJsonTheEntryIsHidden() {
        // An empty orderHistoryUrl hides the entry and its badge even though orderHistoryBadge is
        // true.
        val noBadge = open("""{"orderHistoryUrl":"","orderHistoryBadge":true}""")
        assertEquals(View.GONE, noBadge.view(R.id.order_history).visibility)
        assertEquals(View.GONE, noBadge.view(R.id.order_history_dot).visibility)
        // Unparseable extra hides the entry too, yet the page still loads its initialUrl.
        val badJson = open("{not json")
        assertEquals(View.GONE, badJson.view(R.id.order_history).visibility)
        assertEquals(pageUrl, shadowOf(badJson.webView).lastLoadedUrl)
    }

    @Test
    fun aFailedPageShowsRetryWhichReloadsTheCurrentPageAndBackStepsThroughHistoryThenCloses() {
        val host = open(null)
        val webView = shadowOf(host.webView)
        val client = webView.webViewClient
        val secondPage = AppEnv.getBaseUrl() + "ppob/pulsa"
        // The page went on from its first page to a second one.
        webView.pushEntryToHistory(pageUrl)
        webView.pushEntryToHistory(secondPage)

        // A failed image leaves the page; a failed page brings the error view.
        client.onReceivedError(host.webView, request("$secondPage/logo.png", false), offline)
        assertEquals(View.VISIBLE, host.webView.visibility)
        client.onReceivedError(host.webView, request(secondPage, true), offline)
        // The WebView is made INVISIBLE, not GONE, while the error layout shows and the progress
        // bar is hidden.
        assertEquals(View.INVISIBLE, host.webView.visibility)
        assertEquals(View.VISIBLE, host.view(R.id.layout_error).visibility)
        assertEquals(View.GONE, host.view(R.id.progress_bar).visibility)

        // Retry reloads the current history entry, which is the second page, not initialUrl.
        host.view(R.id.btn_retry).performClick()
        assertEquals(View.GONE, host.view(R.id.layout_error).visibility)
        assertEquals(View.VISIBLE, host.webView.visibility)
        assertEquals(secondPage, webView.lastLoadedUrl)

        // Back steps through the history while there is an entry behind the current one, and the
        // host stays open.
        host.view(R.id.iv_back).performClick()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(host.isFinishing)
        // With nothing left behind, the second back closes the host; the main looper is idled
        // before isFinishing is read.
        host.view(R.id.iv_back).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(host.isFinishing)
    }

    @Test
    fun anAppLinkInThePageOpensItsPageAndClosesThePpobPageWhenAskedTo() {
        val host = open(null)
        val client = shadowOf(host.webView).webViewClient
        val link = AppEnv.getBaseUrl() + "change-phone-number?close=1"

        // true means the WebView does not load the link itself. With close=1 the PPOB host
        // finishes, and the link opens unchanged, query included, in DefaultWebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(host.webView, request(link, true)))
        assertTrue(host.isFinishing)
        val next = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(DefaultWebViewActivity::class.java.name, next.component?.className)
        assertEquals(
            AppEnv.getBaseUrl() + "change-phone-number?close=1",
            (next.getSerializableExtra("arguments") as Argument).loadURL,
        )
    }
}
