/*
 * Drives the auditing screen against the test backend. Each test signs in a user whose application
 * is in AUDITING with a chosen audit result. It routes to the auditing page through ARouter and
 * builds the activity from the intent that routing started. The page's web view is then made to do
 * what its web content would: ask the proxyRequest bridge method for the audit status, then hand
 * that status back through handleAuditingStatus. An approved result must show a toast, send
 * KYC_RESULT with the reference id, start MainActivity and finish the page. A failed result must
 * show an alert dialog whose positive button leads to MainActivity.
 */
package com.briretia.paylater.moudle.auditing

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import engine.FlutterManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wendu.dsbridge.DWebView

@RunWith(RobolectricTestRunner::class)
class AuditingTest : BackendTest() {
    /**
     * nextStartedActivity is null until something starts an activity, and Robolectric removes the
     * intent it returns, so each call consumes one start.
     */
    private fun nextPage() = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    /** A user whose application is in AUDITING and will come out as [result]; the auditing page open. */
    private fun auditingPage(phone: String, result: String): AuditingActivity {
        // The JSON carries the application phase and the audit result that the status request
        // later answers with.
        backend.signedInMain(phone, JSONObject().put("application", "AUDITING").put("auditResult", result))
        // Routing only records a start intent carrying the extras the page reads: its URL, the KYC
        // destination and the reference id.
        ARouter.getInstance().build("/aud/AuditingActivity")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "auditing"))
            .withString("kyc_destination", "/path/main")
            .withString("reference_id", "ref-1")
            .navigation()
        return Robolectric.buildActivity(AuditingActivity::class.java, nextPage()).setup().get()
    }

    /** The page polls the status through the bridge and hands it to the app, as the auditing page does. */
    private fun AuditingActivity.pollAndReport(): String {
        val webView: DWebView = findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        var answer: Any? = null
        // dispatch calls the bridge method as the page's JavaScript would, and answer stays null
        // until the callback gets the reply.
        webView.dispatch("proxyRequest", """{"url":"/api/credit-applications/audit-status","method":"GET"}""") { answer = it }
        // The reply wraps the backend body under data, and that body wraps its payload under data
        // again, so the status is two levels down.
        val status = idleUntil { answer as? JSONObject }.getJSONObject("data").getJSONObject("data").getString("status")
        // The page acts on the status only once it is handed back here.
        webView.dispatch("handleAuditingStatus", """{"status":"$status"}""")
        return status
    }

    @Test
    fun approvedShowsToastSendsKycResultAndOpensDestination() {
        val page = auditingPage("81200000701", "APPROVED")
        assertEquals("APPROVED", page.pollAndReport())
        // showedToast is false until the toast appears, and takeIf turns false into null so the
        // wait goes on.
        idleUntil { ShadowToast.showedToast("Your information has been submitted.").takeIf { it } }
        val events = FlutterManager.getInstance().getChannel().sentEvents
        // sentEvents holds pairs of event name and payload, and the payload must carry the
        // reference id given when routing.
        assertTrue(idleUntil { events.firstOrNull { it.first == "KYC_RESULT" } }.second == mapOf("referenceId" to "ref-1"))
        // The kyc_destination was /path/main, so the next started activity is MainActivity.
        assertEquals(MainActivity::class.java.name, nextPage().component?.className)
        assertTrue(page.isFinishing)
    }

    @Test
    fun failedShowsThePopupThatLeadsToMain() {
        val page = auditingPage("81200000702", "FAILED")
        assertEquals("FAILED", page.pollAndReport())
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        // The message sits in the platform's android.R.id.message view inside the AlertDialog.
        assertEquals("Something went wrong. Please try again later.", dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, nextPage().component?.className)
    }
}
