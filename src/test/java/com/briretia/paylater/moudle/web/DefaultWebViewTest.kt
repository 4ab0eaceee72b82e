package com.briretia.paylater.moudle.web

import android.content.Intent
import android.os.Bundle
import android.view.View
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultWebViewTest : BackendTest() {
    private fun openedPage(): Intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    private fun open(intent: Intent): DefaultWebViewActivity =
        Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()

    private val DefaultWebViewActivity.layout get() = findViewById<WebViewLayout>(R.id.web_view_layout)

    @Test
    fun changePhoneLinkOpensItsPageAndBackLeavesIt() {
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
        assertEquals("Help", titled.layout.titleBar.title)
        assertEquals(url, shadowOf(titled.layout.webView!!).lastLoadedUrl)

        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = url, uiTheme = "HIDE_NAVIGATION")).navigation()
        assertEquals(View.GONE, open(openedPage()).layout.titleBar.visibility)

        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = " ")).navigation()
        assertTrue(open(openedPage()).isFinishing)
    }

    @Test
    fun aTransparentPageOverItPausesThePageAndItsDismissResumesIt() {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val page = open(openedPage())
        val webView = shadowOf(page.layout.webView!!)

        page.supportFragmentManager.setFragmentResult("TransparentWebViewShow", Bundle())
        assertTrue(webView.lastEvaluatedJavascript.contains("onLifecycleEvent"))
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_PAUSE"))
        page.supportFragmentManager.setFragmentResult("TransparentWebViewDismiss", Bundle())
        assertTrue(webView.lastEvaluatedJavascript.contains("ON_RESUME"))
    }
}
