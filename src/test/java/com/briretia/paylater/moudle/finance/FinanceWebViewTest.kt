/*
 * Tests the transparent overlay and the bills-tab web fragments inside real host activities. An
 * overlay is added over a routed DefaultWebViewActivity. The page beneath must get ON_PAUSE as
 * evaluated JavaScript while covered and ON_RESUME after dismissal. Dismissal through the
 * DismissTransparentWebView fragment result leaves the activity result cancelled. The overlay
 * page's close bridge call instead turns its data into an OK result. The bills tab is created by
 * MainActivity from its tab and subTab extras, reloads with the sub-tab as businessLine, and
 * pauses and resumes on the TransparentWebViewShow and TransparentWebViewDismiss fragment results.
 */
package com.briretia.paylater.moudle.finance

import android.app.Activity
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import android.content.Intent
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The finance web fragments, shown the way their fragments are built (newInstance) on a web page. */
@RunWith(RobolectricTestRunner::class)
class FinanceWebViewTest : BackendTest() {
    /**
     * Routing only records the intent with the help page's URL, and the activity is then built
     * from that intent.
     */
    private fun openPage(): DefaultWebViewActivity {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        return Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()
    }

    private fun DefaultWebViewActivity.showOverlay(url: String): TransparentWebViewFragment {
        val overlay = TransparentWebViewFragment.newInstance(Argument(loadURL = url))
        // commitNow attaches the overlay at once, so its web view exists and has its URL loaded
        // before the caller checks it.
        supportFragmentManager.beginTransaction().add(android.R.id.content, overlay).commitNow()
        return overlay
    }

    private val TransparentWebViewFragment.webView get() = requireBinding().webContainer.webView!!

    @Test
    fun anOverlayPausesThePageBeneathAndItsDismissCancelsAndResumesIt() {
        val page = openPage()
        val beneath = shadowOf(page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!)
        val url = AppEnv.getBaseUrl() + "repayment/confirm"

        val overlay = page.showOverlay(url)
        assertEquals(url, shadowOf(overlay.webView).lastLoadedUrl)
        // lastEvaluatedJavascript holds only the latest script, so ON_PAUSE must be the most
        // recent lifecycle script sent beneath.
        assertTrue(beneath.lastEvaluatedJavascript.contains("ON_PAUSE"))

        // The overlay was added to the activity's manager, so its parentFragmentManager is the
        // page's supportFragmentManager and the result reaches listeners there.
        overlay.parentFragmentManager.setFragmentResult("DismissTransparentWebView", Bundle())
        // Removing the overlay is queued as a transaction, and executing pending ones makes the
        // removal visible to the next check.
        page.supportFragmentManager.executePendingTransactions()
        assertNull(page.supportFragmentManager.fragments.firstOrNull { it is TransparentWebViewFragment })
        // A dismissal carries no data, so the result stays cancelled and the page stays open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
        assertTrue(beneath.lastEvaluatedJavascript.contains("ON_RESUME"))
        assertFalse(page.isFinishing)
    }

    @Test
    fun theOverlayPagesCloseWithDataBecomesThePagesResult() {
        val page = openPage()
        val overlay = page.showOverlay(AppEnv.getBaseUrl() + "repayment/confirm")

        overlay.webView.dispatch("close", """{"status":"PAID"}""")
        page.supportFragmentManager.executePendingTransactions()
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The close payload arrives as a serializable map under value inside the complete bundle.
        val complete = shadowOf(page).resultIntent.getBundleExtra("complete")!!
        assertEquals("PAID", (complete.getSerializable("value") as Map<*, *>)["status"])
        // Closing removes only the overlay; the page beneath keeps running.
        assertFalse(overlay.isAdded)
        assertFalse(page.isFinishing)
    }

    @Test
    fun theBillsTabLoadsItsPageReloadsItForASubTabAndPausesUnderAnOverlay() {
        // The tab host makes the bills tab's page (BillsWebViewFragment.newInstance) when the tab is selected.
        val main = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab", "bills").putExtra("subTab", "loan")
        ).setup().get()
        val url = AppEnv.getBaseUrl() + "bills"
        // MainActivity adds each tab's fragment with the tab name as its tag.
        val tab = main.supportFragmentManager.findFragmentByTag("bills") as BillsWebViewFragment
        val page = tab.requireView().findViewById<WebViewLayout>(R.id.web_container).webView!!
        val webView = shadowOf(page)
        assertEquals(url, webView.lastLoadedUrl)
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_RESUME"))

        // The page asks for its tab through the bridge; the tab host answers with the sub-tab.
        page.dispatch("setTabbarNotificationState", """{"tabName":"bills","showNotification":true}""")
        // The wait ends only when a different URL loads: with subTab loan the reload is the bills
        // URL plus ?businessLine=loan.
        assertEquals("$url?businessLine=loan", idleUntil { webView.lastLoadedUrl.takeIf { it != url } })

        main.supportFragmentManager.setFragmentResult("TransparentWebViewShow", Bundle())
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_PAUSE"))
        val paused = webView.lastEvaluatedJavascript
        main.supportFragmentManager.setFragmentResult("TransparentWebViewDismiss", Bundle())
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_RESUME"))
        // The inequality shows that a new script was evaluated after the pause and that the
        // earlier one is not simply still held.
        assertTrue(paused != webView.lastEvaluatedJavascript)
    }
}
