/*
 * Tests for the in-app browser, run under Robolectric. An intent for WebViewActivity is turned
 * into a live activity, and the web view and title bar of its WebViewLayout are checked. The first
 * test starts the browser through WebViewActivity.start and follows one page through loading,
 * taking the page's title, going back, and closing from the page. The second builds intents with
 * WebViewArguments in the "arguments" extra to check a custom title, a hidden bar and a blank URL.
 * Each open builds a fresh activity, so a finished instance never affects the next check.
 */
package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.widget.webview.ui.WebViewActivity.Companion.WebViewArguments
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The general in-app browser (/path/webview): WebViewActivity hosting the page in WebViewFragment. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest : BackendTest() {
    /**
     * setup() takes the activity through create, start and resume, so its fragment and web view
     * exist before any assertion reads them.
     */
    private fun open(intent: Intent): WebViewActivity =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    /**
     * Looked up by id on every access, so it always reads the current activity's layout.
     */
    private val WebViewActivity.layout get() = findViewById<WebViewLayout>(R.id.web_view_layout)

    @Test
    fun startOpensThePageWhoseCloseAndBackLeaveIt() {
        val url = AppEnv.getBaseUrl() + "help"
        // The new intent is read back from the application's shadow, so start must reach the
        // application's activity queue even with null passed first.
        WebViewActivity.start(null, "/path/webview", WebViewActivity.Config.Params(url))
        // The lambda returns null until an activity has been started, and idleUntil is handed it
        // to wait for that value.
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)

        val page = open(intent)
        val webView = page.layout.webView!!
        // The URL is loaded unchanged, with nothing added to it.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.layout.titleBar.visibility)
        // Without a title of its own the browser shows the page's.
        shadowOf(webView).webChromeClient!!.onReceivedTitle(webView, "Help centre")
        assertEquals("Help centre", page.layout.titleBar.title)

        // Back goes back in the page's history first, and leaves the browser when it has none.
        shadowOf(webView).setCanGoBack(true)
        page.onBackPressedDispatcher.onBackPressed()
        // With history available, back calls goBack exactly once and the activity stays open.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        page.onBackPressedDispatcher.onBackPressed()
        // Once the shadow reports no history, the same back press finishes the activity.
        assertTrue(page.isFinishing)

        // The page's close ends the browser with the page's result.
        val closed = open(intent)
        // The page sends "close" with a JSON payload; the result then carries that payload as a
        // serializable Map under "value", so "orderId" reads back as "A1".
        closed.layout.webView!!.dispatch("close", """{"orderId":"A1"}""")
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(closed).resultCode)
        assertEquals("A1", (shadowOf(closed).resultIntent.getSerializableExtra("value") as Map<*, *>)["orderId"])
    }

    @Test
    fun argumentsSetTitleAndBarAndABlankUrlClosesTheBrowser() {
        val url = AppEnv.getBaseUrl() + "help"
        // Builds an explicit intent straight to the activity, bypassing start, so each
        // WebViewArguments field is tested on its own.
        fun intent(arguments: WebViewArguments) =
            Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("arguments", arguments)

        // Both title and customTitle are given; customTitle is the one shown.
        val titled = open(intent(WebViewArguments(url = url, title = "Page", customTitle = "My points")))
        assertEquals("My points", titled.layout.titleBar.title)
        shadowOf(titled.layout.webView!!).webChromeClient!!.onReceivedTitle(titled.layout.webView, "Other")
        // A title reported later by the page does not replace the custom title.
        assertEquals("My points", titled.layout.titleBar.title)

        val bare = open(intent(WebViewArguments(url = url, actionBar = "HIDE_NAVIGATION")))
        // "HIDE_NAVIGATION" as actionBar removes the title bar entirely (GONE, not INVISIBLE).
        assertEquals(View.GONE, bare.layout.titleBar.visibility)

        // A URL of only whitespace counts as blank, so the activity is already finishing by the
        // end of setup.
        assertTrue(open(intent(WebViewArguments(url = " "))).isFinishing)
    }
}
