/*
 * Tests DefaultWebViewActivity as it is reached by route or by DeepLinkHandler. Each time it takes
 * the intent from the application's started-activity queue and builds the activity from it. The
 * page's WebView is driven through Robolectric's shadow: its last loaded URL and evaluated
 * JavaScript, its back history, and direct calls into its WebViewClient and WebChromeClient. App
 * links are built as entry URLs whose q parameter is Base64 JSON naming a link type and its query.
 */
package com.briretia.paylater.moudle.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.briretia.paylater.R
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DefaultWebViewTest : BackendTest() {
    /**
     * Reads the app-level queue; intents the page itself starts are read from the page's shadow
     * instead.
     */
    private fun openedPage(): Intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    private fun open(intent: Intent): DefaultWebViewActivity =
        Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()

    private val DefaultWebViewActivity.layout get() = findViewById<WebViewLayout>(R.id.web_view_layout)

    private fun openHelpPage(): DefaultWebViewActivity {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        return open(openedPage())
    }

    /** The app's entry link whose `q` names [type] and [query], as the app builds one. */
    private fun entryLink(type: String, query: String = "{}"): String {
        // The query is inserted as raw JSON, not quoted, so it must itself be valid JSON. For
        // CHANGE_PHONE_NUMBER with {"scenario":"LOGIN"} the payload is
        // {"type":"CHANGE_PHONE_NUMBER","query":{"scenario":"LOGIN"}}. NO_WRAP keeps the Base64 on
        // one line.
        val q = Base64.encodeToString("{\"type\":\"$type\",\"query\":$query}".toByteArray(), Base64.NO_WRAP)
        // appendQueryParameter percent-encodes any Base64 +, / and = characters inside the q
        // value.
        return Uri.parse("exampleapp://app.shop.example/entry").buildUpon().appendQueryParameter("q", q).build().toString()
    }

    /** Asks the page's web client about a link the page follows, as WebView does. */
    private fun WebView.follow(url: String): Boolean =
        shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun changePhoneLinkOpensItsPageAndBackLeavesIt() {
        // The scenario parameter ends up as the query of the change-phone-number page URL.
        DeepLinkHandler().handleLink(LinkType.CHANGE_PHONE_NUMBER, mapOf("scenario" to "LOGIN"), false)
        val intent = openedPage()
        assertEquals(DefaultWebViewActivity::class.java.name, intent.component?.className)

        val page = open(intent)
        val webView = page.layout.webView!!
        assertEquals(AppEnv.getBaseUrl() + "change-phone-number?scenario=LOGIN", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.layout.titleBar.visibility)

        // Back goes back in the page's history first, and leaves the page when it has none.
        shadowOf(webView).setCanGoBack(true)
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun argumentsSetTheTitleAndHideTheBarOrCloseAPageWithoutUrl() {
        val url = AppEnv.getBaseUrl() + "help"
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = url, title = "Help")).navigation()
        val titled = open(openedPage())
        // The title argument goes to the title bar while the page loads the given URL.
        assertEquals("Help", titled.layout.titleBar.title)
        assertEquals(url, shadowOf(titled.layout.webView!!).lastLoadedUrl)

        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = url, uiTheme = "HIDE_NAVIGATION")).navigation()
        // uiTheme HIDE_NAVIGATION hides the title bar entirely.
        assertEquals(View.GONE, open(openedPage()).layout.titleBar.visibility)

        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = " ")).navigation()
        // A loadURL of only whitespace counts as no URL, and the page finishes as soon as it is
        // created.
        assertTrue(open(openedPage()).isFinishing)
    }

    @Test
    fun aTransparentPageOverItPausesThePageAndItsDismissResumesIt() {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val page = open(openedPage())
        val webView = shadowOf(page.layout.webView!!)

        // The page listens on its own fragment manager for these two result keys and passes each
        // event to the web content through evaluated JavaScript.
        page.supportFragmentManager.setFragmentResult("TransparentWebViewShow", Bundle())
        // The shadow keeps only the last script run, so each event is checked right after its
        // result is set.
        assertTrue(webView.lastEvaluatedJavascript.contains("onLifecycleEvent"))
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_PAUSE"))
        page.supportFragmentManager.setFragmentResult("TransparentWebViewDismiss", Bundle())
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_RESUME"))
    }

    @Test
    fun aPageLinkToAnAppLinkOpensItsPageAnIntentLinkGoesToTheSystemAndAWebLinkLoads() {
        val page = openHelpPage()
        val webView = page.layout.webView!!

        // Returning true keeps the WebView from loading the entry link; the decoded type and query
        // open the change-phone-number page.
        assertTrue(webView.follow(entryLink("CHANGE_PHONE_NUMBER", "{\"scenario\":\"LOGIN\"}")))
        val linked = openedPage()
        assertEquals(DefaultWebViewActivity::class.java.name, linked.component?.className)
        assertEquals(AppEnv.getBaseUrl() + "change-phone-number?scenario=LOGIN", (linked.getSerializableExtra("arguments") as Argument).loadURL)

        // The system opens an intent:// link through browsable apps only, never a component it names.
        assertTrue(webView.follow("intent://scan/#Intent;scheme=zxing;component=other.app/.Main;end"))
        // Intents the page starts itself are read from the page's shadow, not the application's.
        val system = shadowOf(page).nextStartedActivity
        assertEquals("zxing://scan/", system.dataString)
        assertNull(system.component)
        assertTrue(system.hasCategory(Intent.CATEGORY_BROWSABLE))
        // A tel: link is also taken by the app and passed on as an ACTION_VIEW intent.
        assertTrue(webView.follow("tel:12345"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).nextStartedActivity.action)

        // A link under the app's base URL returns false, so the WebView loads it in place and the
        // page stays open.
        assertFalse(webView.follow(AppEnv.getBaseUrl() + "faq"))
        assertFalse(page.isFinishing)
    }

    @Test
    fun anAppLinkOfAnUnknownTypeGetsTheErrorPromptAndOpensNothing() {
        val page = openHelpPage()
        // An unknown type still returns true, so the WebView does not load the link; instead the
        // app shows the unsupported prompt and starts nothing.
        assertTrue(page.layout.webView!!.follow(entryLink("NOT_IN_THIS_VERSION")))
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(page.getString(R.string.deep_link_unsupported), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun aFileInputOpensTheChooserAndThePageGetsThePickedFile() {
        val page = openHelpPage()
        val webView = page.layout.webView!!
        var picked: List<Uri>? = null
        // The lambda acts as the page's file input callback. Null chooser params are accepted, and
        // true means the app will answer the callback.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it?.toList() }, null))
        val chooser = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // Returning the chooser's result with a content Uri as data delivers that single Uri to
        // the callback. picked stays null until then, and idleUntil waits on it.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(listOf(Uri.parse("content://files/1")), idleUntil { picked })
    }
}
