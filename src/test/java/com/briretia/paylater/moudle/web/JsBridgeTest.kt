package com.briretia.paylater.moudle.web

import android.app.Activity
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import wendu.dsbridge.DWebView

/** A page's bridge calls (dsBridge.call) made through the DSBridge stand-in on the generic web page. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest : BackendTest() {
    private fun openPage(): DefaultWebViewActivity {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        return Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()
    }

    private val DefaultWebViewActivity.webView: DWebView
        get() = findViewById<WebViewLayout>(R.id.web_view_layout).webView!!

    /** The page's call [method] with [args]; the answer its completion handler got (waits for it). */
    private fun DWebView.call(method: String, args: String): Any? {
        var answer: Any? = null
        var answered = false
        dispatch(method, args) { answer = it; answered = true }
        idleUntil { answered.takeIf { it } }
        return answer
    }

    @Test
    fun pageCallsGetDataShowUiReachTheBackendAndClose() {
        val page = openPage()
        val webView = page.webView

        val device = webView.call("deviceInfo", "{}") as JSONObject
        assertEquals("ANDROID", device.getString("os"))
        assertEquals("aaclub_flutter_app", device.getString("projectName"))

        webView.call("showToast", """{"message":"Saved","type":"success"}""")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() }.contains("Saved"))

        // proxyRequest goes to the backend stand-in under the app's base URL.
        val response = webView.call("proxyRequest", """{"url":"/api/global-config","method":"GET"}""") as JSONObject
        assertEquals(200, response.getInt("status"))

        webView.dispatch("close", """{"orderId":"A1"}""")
        assertTrue(page.isFinishing)
        val result = shadowOf(page).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("A1", (result.getSerializableExtra("value") as Map<*, *>)["orderId"])
    }

    @Test
    fun aCallWithoutARequiredFieldIsRefused() {
        val webView = openPage().webView

        assertEquals(true, webView.call("setStoreValue", """{"key":"theme","value":"dark"}"""))
        assertEquals("dark", webView.call("getStoreValue", """{"key":"theme"}"""))
        // "value" is required: the call is refused (false) and the stored value stays.
        assertEquals(false, webView.call("setStoreValue", """{"key":"theme"}"""))
        assertEquals("dark", webView.call("getStoreValue", """{"key":"theme"}"""))

        val refused = webView.call("gotoPage", "{}") as JSONObject
        assertEquals("GOTO_PAGE_FAILED", refused.getString("code"))
        assertFalse(refused.getString("message").isEmpty())
    }

    @Test
    fun aPagesAlertIsThePopupItsCloseButtonClosesThePageAndTheStatusBarFollowsIt() {
        val page = openPage()
        val webView = page.webView
        fun alert(): AlertDialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        val buttons = """[{"text":"Later","type":"none","display":"normal"},{"text":"Leave","type":"close","display":"highlight"}]"""

        webView.dispatch("showAlert", """{"title":"Unsaved","content":"Leave this page?","buttons":$buttons}""")
        alert().run {
            assertEquals("Leave this page?", findViewById<TextView>(android.R.id.message)!!.text.toString())
            getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        assertFalse(page.isFinishing)
        webView.dispatch("showAlert", """{"content":"Leave this page?","buttons":$buttons}""")
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.isFinishing.takeIf { it } }

        val bars = WindowCompat.getInsetsController(page.window, page.window.decorView)
        webView.call("setLightStatusBar", """{"value":true}""")
        assertTrue(bars.isAppearanceLightStatusBars)
        // A plain page opens no native page by name.
        assertEquals("GOTO_PAGE_FAILED", (webView.call("gotoPage", """{"pageName":"IVS_LIVENESS_CHECKING"}""") as JSONObject).getString("code"))
    }
}
