package com.briretia.paylater.quavivel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.widget.webview2.WebViewLayout
import java.net.HttpURLConnection
import java.net.URL
import joliboxsdk.QuavivelSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The mini-app's pages: its loading page (/path/quavivel_initial_page, opened by route as a web page
 * would) starts the SDK stand-in, whose mini-app asks the app to sign the user in; the app makes a
 * PKCE pair and authorizes at api/oauth/authorize, through the sign-in page
 * (/path/third_part_auth_page) when the user has to decide. The SDK's side (the code exchange with the
 * verifier) is played here.
 */
@RunWith(RobolectricTestRunner::class)
class QuaviVelPagesTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val clientId get() = BridgeManager.getInstance().getAppConfig().getAppId()

    @Before
    fun forgetSdk() = QuavivelSdk.reset()

    private inline fun <reified T : Activity> next(): Intent =
        idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name } }

    private fun seedClient(preApproved: Boolean) = backend.post(
        "__stub/oauth-clients",
        JSONObject().put("clientId", clientId).put("redirectUri", AppEnv.getBaseUrl() + "quavivel/callback")
            .put("preApproved", preApproved).toString()
    )

    /** Signs [phone] in, opens the mini-app page for a drama and waits for the SDK to ask for a login. */
    private fun openDrama(phone: String): QuaviVelInitialActivity {
        backend.signedInMain(phone, JSONObject())
        ARouter.getInstance().build("/path/quavivel_initial_page").withString("arg_quavivel_type", "QUAVIVEL_DRAMA").navigation()
        return Robolectric.buildActivity(QuaviVelInitialActivity::class.java, next<QuaviVelInitialActivity>()).setup().get()
    }

    /** The sign-in page the app opened, showing the consent page the authorization led to. */
    private fun authPage(): Pair<OAuthWebViewActivity, WebView> {
        val page = Robolectric.buildActivity(OAuthWebViewActivity::class.java, next<OAuthWebViewActivity>()).setup().get()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("/__oauth/consent/"))
        return page to webView
    }

    /** The user's choice on the consent page: where the browser is sent next. */
    private fun decide(consentUrl: String, decision: String): String =
        (URL("$consentUrl?decision=$decision").openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")

    private fun WebView.follow(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The SDK's code exchange: the code with the verifier the app handed over. */
    private fun exchange(code: String, verifier: String): JSONObject {
        val connection = URL(AppEnv.getBaseUrl() + "api/oauth/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write(JSONObject().put("code", code).put("codeVerifier", verifier).put("clientId", clientId).toString().toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun login() = idleUntil { QuavivelSdk.lastLogin }

    @Test
    fun signInPageCatchesTheRedirectAndTheCodeGoesToTheMiniApp() {
        seedClient(preApproved = false)
        openDrama("81255500001")
        val (page, webView) = authPage()

        assertTrue(webView.follow(decide(shadowOf(webView).lastLoadedUrl, "allow")))

        assertTrue(page.isFinishing)
        val login = login()
        assertEquals("SUCCESS", login.code)
        val payload = JSONObject(login.result!!.payload)
        assertEquals(listOf("drama"), QuavivelSdk.opened)
        assertEquals("SUCCESS", exchange(payload.getString("authCode"), payload.getString("codeVerifier")).getString("code"))
    }

    @Test
    fun miniAppPageSignsInWithPkce() {
        seedClient(preApproved = true)
        val page = openDrama("81255500002")

        val login = login()
        assertEquals("SUCCESS", login.code)
        assertTrue(page.isFinishing)
        val payload = JSONObject(login.result!!.payload)
        val verifier = payload.getString("codeVerifier")
        assertEquals(43, verifier.length)
        // A code is exchanged once, and only with its verifier.
        assertEquals("INVALID_GRANT", exchange(payload.getString("authCode"), verifier.reversed()).getString("code"))
        val token = exchange(payload.getString("authCode"), verifier)
        assertEquals("SUCCESS", token.getString("code"))
        assertEquals("INVALID_GRANT", exchange(payload.getString("authCode"), verifier).getString("code"))
        assertEquals(clientId, QuavivelSdk.appKey)
    }

    @Test
    fun refusedSignIns() {
        // A denied consent, a redirect for another request, leaving the page: each ends the mini-app's login.
        seedClient(preApproved = false)
        openDrama("81255500003")
        var (page, webView) = authPage()
        webView.follow(decide(shadowOf(webView).lastLoadedUrl, "deny"))
        assertEquals("access_denied" to "The user denied access", login().let { it.code to it.message })

        QuavivelSdk.clearLogin()
        openDrama("81255500004")
        authPage().let { (p, w) -> page = p; webView = w }
        val redirect = Uri.parse(decide(shadowOf(webView).lastLoadedUrl, "allow"))
        webView.follow(redirect.buildUpon().clearQuery().appendQueryParameter("code", redirect.getQueryParameter("code"))
            .appendQueryParameter("state", "another-request").build().toString())
        assertEquals("ILLEGAL_STATE", login().code)

        QuavivelSdk.clearLogin()
        openDrama("81255500005")
        Robolectric.buildActivity(OAuthWebViewActivity::class.java, next<OAuthWebViewActivity>()).setup().destroy()
        assertEquals("USER_CANCELLED", login().code)

        // A client whose redirect the backend does not know is refused before any page.
        backend.post("__stub/oauth-clients", JSONObject().put("clientId", clientId).put("redirectUri", "https://elsewhere.test/cb").toString())
        QuavivelSdk.clearLogin()
        openDrama("81255500006")
        assertEquals("INVALID_CLIENT", login().code)
    }
}
