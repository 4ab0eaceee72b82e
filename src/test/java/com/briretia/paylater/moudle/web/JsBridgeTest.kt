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
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.util.Base64
import android.os.Looper
import android.view.View
import com.briretia.paylater.moudle.main.signedInMain
import org.json.JSONArray
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import wendu.dsbridge.DWebView

/** A page's bridge calls (dsBridge.call) made through the DSBridge stand-in on the generic web page. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest : BackendTest() {
    /**
     * Every test starts here, so each one gets a fresh DefaultWebViewActivity loading the help URL
     * under the base URL. The activity is built from the intent the route really started, not from
     * one made by hand.
     */
    private fun openPage(): DefaultWebViewActivity {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        return Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()
    }

    /**
     * The !! throws if the layout holds no web view. It is read only after openPage has set the
     * activity up.
     */
    private val DefaultWebViewActivity.webView: DWebView
        get() = findViewById<WebViewLayout>(R.id.web_view_layout).webView!!

    /** The page's call [method] with [args]; the answer its completion handler got (waits for it). */
    private fun DWebView.call(method: String, args: String): Any? {
        var answer: Any? = null
        // The separate flag tells "no answer yet" apart from an answer of null. The last
        // transferFile call in the upload test expects that null answer.
        var answered = false
        dispatch(method, args) { answer = it; answered = true }
        // takeIf turns false into null, so the wait goes on until the handler has run.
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
        // The toast can appear after the call has answered, so the test polls the latest toast
        // until its text contains the message.
        idleUntil { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("Saved") } }

        // proxyRequest goes to the backend stand-in under the app's base URL.
        val response = webView.call("proxyRequest", """{"url":"/api/global-config","method":"GET"}""") as JSONObject
        // The status field of the proxied response carries the backend's HTTP status.
        assertEquals(200, response.getInt("status"))
        // A method the proxy does not send is answered with an error, not left waiting.
        assertEquals(400, (webView.call("proxyRequest", """{"url":"/api/global-config","method":"PUT"}""") as JSONObject).getInt("status"))

        // close is dispatched with no handler. Its JSON body becomes the activity's result and the
        // page finishes.
        webView.dispatch("close", """{"orderId":"A1"}""")
        assertTrue(page.isFinishing)
        val result = shadowOf(page).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The result extra "value" is read as a Map, so the page's JSON object arrives keyed by
        // its fields, here orderId to A1.
        assertEquals("A1", (result.getSerializableExtra("value") as Map<*, *>)["orderId"])
    }

    @Test
    fun readContractOpensTheAgreementAndAnswersIt() {
        val webView = openPage().webView
        // %s is filled by format with the displayId: 102 yields the Privacy Policy agreement and
        // 999 yields CONTRACT_NOT_FOUND.
        val call = """{"path":"readContract","params":{"location":"LOGIN","displayId":%s}}"""
        val contract = webView.call("openRouter", call.format(102)) as JSONObject
        assertEquals("Privacy Policy", contract.getString("title"))
        // Besides answering, the call starts a page whose Argument carries the agreement's URL and
        // title.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getSerializableExtra("arguments") as Argument
        assertEquals(AppEnv.getBaseUrl() + "contracts/privacy" to "Privacy Policy", opened.loadURL to opened.title)
        // An agreement the location does not list is refused.
        assertEquals("CONTRACT_NOT_FOUND", (webView.call("openRouter", call.format(999)) as JSONObject).getString("code"))
    }

    @Test
    fun aCallWithoutARequiredFieldIsRefused() {
        val webView = openPage().webView

        // setStoreValue answers true when it stores the value, and getStoreValue answers the
        // stored string itself.
        assertEquals(true, webView.call("setStoreValue", """{"key":"theme","value":"dark"}"""))
        assertEquals("dark", webView.call("getStoreValue", """{"key":"theme"}"""))
        // "value" is required: the call is refused (false) and the stored value stays.
        assertEquals(false, webView.call("setStoreValue", """{"key":"theme"}"""))
        assertEquals("dark", webView.call("getStoreValue", """{"key":"theme"}"""))

        // With no page name, gotoPage answers an error object with a code and a non-empty message,
        // not a Boolean.
        val refused = webView.call("gotoPage", "{}") as JSONObject
        assertEquals("GOTO_PAGE_FAILED", refused.getString("code"))
        assertFalse(refused.getString("message").isEmpty())
    }

    @Test
    fun aPagesAlertIsThePopupItsCloseButtonClosesThePageAndTheStatusBarFollowsIt() {
        val page = openPage()
        val webView = page.webView
        // Polls until the latest dialog is an AlertDialog, so each call finds the alert that was
        // just shown.
        fun alert(): AlertDialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        val buttons = """[{"text":"Later","type":"none","display":"normal"},{"text":"Leave","type":"close","display":"highlight"}]"""

        webView.dispatch("showAlert", """{"title":"Unsaved","content":"Leave this page?","buttons":$buttons}""")
        alert().run {
            assertEquals("Leave this page?", findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The "none" button sits on the negative side. Clicking it dismisses the alert and
            // leaves the page open.
            getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        assertFalse(page.isFinishing)
        // The second alert has no title and is still shown with both buttons.
        webView.dispatch("showAlert", """{"content":"Leave this page?","buttons":$buttons}""")
        // The "close" button sits on the positive side. The page finishes after the click, so the
        // test polls isFinishing.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.isFinishing.takeIf { it } }

        // The controller reads the same window whose appearance setLightStatusBar changes.
        val bars = WindowCompat.getInsetsController(page.window, page.window.decorView)
        webView.call("setLightStatusBar", """{"value":true}""")
        assertTrue(bars.isAppearanceLightStatusBars)
        // A plain page opens no native page by name.
        assertEquals("GOTO_PAGE_FAILED", (webView.call("gotoPage", """{"pageName":"IVS_LIVENESS_CHECKING"}""") as JSONObject).getString("code"))
    }

    @Test
    fun aPickedDateGoesBackToThePagesFunction() {
        val webView = openPage().webView
        // Shows the picker, sets and confirms a date, and idles the main looper so the
        // native-to-page message gets evaluated. It then parses the last evaluated JavaScript: it
        // strips the _handleMessageFromNative( wrapper, takes the first element of the data array,
        // and adds the method name.
        fun pick(args: String, year: Int, month: Int, day: Int): JSONObject {
            webView.dispatch("showPicker", args)
            idleUntil { ShadowDialog.getLatestDialog() as? DatePickerDialog }.run {
                // The month is zero-based as in DatePicker, so (1991, 0, 2) comes back as
                // "1991-01-02" and (2030, 11, 31) means 31 December.
                updateDate(year, month, day)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            val message = JSONObject(js.substringAfter("_handleMessageFromNative(").removeSuffix(")"))
            return JSONObject(JSONArray(message.getString("data")).getString(0)).put("method", message.getString("method"))
        }

        val dob = pick("""{"fieldName":"Date of birth","callback":"onDobPicked","params":{"value":"1990-05-17"}}""", 1991, 0, 2)
        assertEquals("onDobPicked", dob.getString("method"))
        assertEquals("1991-01-02", dob.getJSONObject("params").getString("value"))
        // A page that names no function gets the pick in listenPickerResult.
        assertEquals("listenPickerResult", pick("""{"fieldName":"Expiry"}""", 2030, 11, 31).getString("method"))
    }

    @Test
    fun aFileThePageSentIsUploadedForTheSignedInUser() {
        val phone = "81230007001"
        backend.signedInMain(phone, JSONObject())
        val webView = openPage().webView
        // Each file is sent whole as a single chunk with status END. NO_WRAP keeps line breaks out
        // of the base64 text inside the JSON.
        fun send(uuid: String, bytes: ByteArray) = webView.call("transferFileToDisk", JSONObject(mapOf(
            "uuid" to uuid, "status" to "END", "chunkData" to Base64.encodeToString(bytes, Base64.NO_WRAP), "fileName" to "receipt.jpg",
        )).toString())
        fun upload(uuid: String) =
            webView.call("transferFile", """{"uuid":"$uuid","mimeType":"image/jpeg","fileName":"receipt.jpg"}""") as JSONObject

        send("f1", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3))
        val reply = upload("f1")
        // Maps the three keys to their string values so that one assertion compares them all.
        assertEquals(listOf("SUCCESS", "f1", "image/jpeg"), listOf("nativeCode", "uuid", "mimeType").map { reply.getString(it) })
        // The path found under resultJSON.data.path is the key the backend stores under the user's
        // uploads. The user is kept under +62 followed by the phone.
        val path = reply.getJSONObject("resultJSON").getJSONObject("data").getString("path")
        assertTrue(backend.state().getJSONObject("users").getJSONObject("+62$phone").getJSONObject("uploads").has(path))

        // The backend refuses a file that is no JPEG; a uuid no transfer assembled is no file.
        send("f2", "not an image".toByteArray())
        // A refused file and an unknown uuid both answer FAILED with UNKNOWN_ERROR.
        for (refused in listOf(upload("f2"), upload("nothing"))) {
            assertEquals("FAILED", refused.getString("nativeCode"))
            assertEquals("UNKNOWN_ERROR", refused.getJSONObject("resultJSON").getString("code"))
        }
        // A call without its uuid is refused with no answer.
        assertEquals(null, webView.call("transferFile", """{"mimeType":"image/jpeg"}"""))
    }

    @Test
    fun thePageHidesItsTitleBarAndHoldsBackUntilItLetsGo() {
        val page = openPage()
        val webView = page.webView
        val titleBar = page.findViewById<WebViewLayout>(R.id.web_view_layout).titleBar

        assertEquals(true, webView.call("setNavigationBarVisible", """{"visible":false}"""))
        assertEquals(View.GONE, titleBar.visibility)

        webView.call("setBackHook", """{"enabled":true}""")
        // With the hook enabled, Back sent through the dispatcher leaves the page open.
        page.onBackPressedDispatcher.onBackPressed()
        assertFalse(page.isFinishing)
        // The page's own goBack is the app's Back, which its hook does not hold.
        webView.call("goBack", "{}")
        assertTrue(page.isFinishing)
    }
}
