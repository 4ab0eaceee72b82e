/*
 * Routes to the card page through ARouter, takes the intent that route started and builds the
 * activity from it with Robolectric, then checks which URL its web view last loaded. The retry
 * test calls the page's handler and waits until the activity holds a different WebViewLayout
 * instance, which shows the page was rebuilt, before it checks that the same URL loads again. A
 * blank URL, given as a single space, leaves the activity finishing right after setup.
 */
package com.briretia.paylater.moudle.web

import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The partner card page behind /path/jago_card_web_view. */
@RunWith(RobolectricTestRunner::class)
class JagoCardWebTest : BackendTest() {
    /**
     * Both tests navigate by this path, so the intent the route starts is the one Robolectric
     * records as the next started activity.
     */
    private fun route(argument: Argument) =
        ARouter.getInstance().build("/path/jago_card_web_view").withSerializable("arguments", argument).navigation()

    @Test
    fun theRouteLoadsTheCardPageAndARetryLoadsItAgain() {
        val url = AppEnv.getBaseUrl() + "jago/card"
        route(Argument(loadURL = url, uiTheme = "HIDE_NAVIGATION"))
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(JagoCardWebActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(JagoCardWebActivity::class.java, intent).setup()
        val layout = controller.get().findViewById<WebViewLayout>(R.id.web_view_layout)
        assertEquals(url, shadowOf(layout.webView!!).lastLoadedUrl)

        // A retry makes the page anew from its arguments, which loads the card page again.
        JagoCardWebViewHandler(object : com.briretia.paylater.widget.webview2.WebViewBridge(controller.get()) {}).onRetryClick()
        // The check compares identity (!==) with the first layout. takeIf gives null until a new
        // layout instance appears, so the wait ends only after the rebuild.
        val again = idleUntil { controller.get().takeIf { it.findViewById<WebViewLayout>(R.id.web_view_layout) !== layout } }
        assertEquals(url, shadowOf(again.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!).lastLoadedUrl)
    }

    @Test
    fun aCardPageWithoutUrlClosesAtOnce() {
        route(Argument(loadURL = " "))
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(Robolectric.buildActivity(JagoCardWebActivity::class.java, intent).setup().get().isFinishing)
    }
}
