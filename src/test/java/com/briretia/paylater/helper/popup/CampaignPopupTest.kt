package com.briretia.paylater.helper.popup

import android.view.View
import android.view.ViewGroup
import com.briretia.commonbiz.widget.CampaignDialogFragment
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.main.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.briretia.paylater.widget.webview2.Argument
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The home page's campaign pop-ups, from the backend's campaigns, shown once per user (the pop-up queue lives as long as the app). */
@RunWith(RobolectricTestRunner::class)
class CampaignPopupTest : BackendTest() {

    private fun popup(code: String, image: String) = JSONObject(
        """{"name":"$code","code":"$code","location":"HOMEPAGE","imageUrl":"$image",
           "buttons":[{"buttonAction":{"buttonActionStatus":"LINK","url":"paylater://handpicked-for-you"},
                       "buttonImage":{"unclickUrl":"/static/$code-button.png","clickUrl":"/static/$code-pressed.png"}}]}"""
    )

    private fun seed(vararg popups: JSONObject) =
        backend.post("__stub/campaigns", JSONObject().put("location", "APP_SET_UP").put("popUps", JSONArray(popups.toList())).toString())

    /** Back to the home tab from the bills tab, as a user does once the campaigns are in. */
    private fun MainActivity.backToHome(): CampaignDialogFragment? {
        idleUntil { findViewById<View>(R.id.iv_campaign_button).takeIf { it.visibility == View.VISIBLE } }
        val tabs = findViewById<ViewGroup>(R.id.main_tab_bar)
        tabs.findViewWithTag<View>("bills").performClick()
        tabs.findViewWithTag<View>("home").performClick()
        // The images load before the pop-up shows; a pop-up that never shows leaves nothing to wait for.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            (supportFragmentManager.findFragmentByTag("CampaignDialogFragment") as? CampaignDialogFragment)?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** The queue is the app's (an object): a new app in the same test JVM starts with it empty. */
    @Before
    fun emptyTheQueue() {
        (CampaignPopupManager::class.java.getDeclaredField("campaignPopups").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }

    @Test
    fun aWebPagesCampaignShowsWhenThePageAsksAndItsLinkButtonOpensTheLink() {
        backend.signedInMain("81300000103", JSONObject("""{"creditStatus":"NORMAL"}"""))
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(DefaultWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        val image = AppEnv.getBaseUrl() + "static/web.png"
        val link = AppEnv.getBaseUrl() + "promo/7"
        val popup = """{"code":"web","imageUrl":"$image","conditions":["PAID"],
            "buttons":[{"buttonAction":{"buttonActionStatus":"LINK","url":"$link"},"buttonImage":{"unclickUrl":"$image"}}]}"""
        var added: Any? = null
        webView.dispatch("addOneCampaign", """{"popups":[$popup]}""") { added = it }
        assertEquals("true", (idleUntil { added } as JSONObject).getString("isSuccess"))

        // Not under the conditions the pop-up waits for; then under them.
        fun ask(conditions: String): String {
            var answer: Any? = null
            webView.dispatch("showAvailableCampaign", """{"location":"PAYMENT_RESULT","conditions":$conditions}""") { answer = it }
            return (idleUntil { answer } as JSONObject).getString("isSuccess")
        }
        assertEquals("false", ask("[]"))
        assertEquals("true", ask("""["PAID"]"""))
        val dialog = page.supportFragmentManager.findFragmentByTag("CampaignDialogFragment") as CampaignDialogFragment
        dialog.dataBinding.ivBtn1.performClick()
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(link, (opened.getSerializableExtra("arguments") as Argument).loadURL)
    }

    @Test
    fun theHomePagesPopupsShowOneAtATimeOncePerUserSkippingABrokenImageAndAPopupWaitingForACondition() {
        seed(
            popup("broken", "/static/missing.gif"),
            popup("gated", "/static/gated.png").put("conditions", JSONArray(listOf("AFTER_PAYMENT"))),
            popup("summer", "/static/summer.png"),
        )
        val account = JSONObject("""{"creditStatus":"NORMAL"}""")
        // The first pop-up's image is not served: it counts as shown, and nothing shows.
        assertNull(backend.signedInMain("81300000101", account).backToHome())

        // Next time the one waiting for a condition the home page does not report is passed over.
        val main = backend.signedInMain("81300000101", account)
        val dialog = main.backToHome()!!
        assertEquals("summer", dialog.campaign?.code)
        assertEquals(View.VISIBLE, dialog.dataBinding.ivBtn1.visibility)
        assertEquals(View.GONE, dialog.dataBinding.ivBtn2.visibility)
        val app = RuntimeEnvironment.getApplication()
        while (shadowOf(app).nextStartedActivity != null) Unit
        dialog.dataBinding.ivBtn1.performClick()
        idleUntil { main.supportFragmentManager.findFragmentByTag("CampaignDialogFragment") == null }
        // Its LINK button opens its link: the app's link type's web page.
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(AppEnv.getBaseUrl() + "handpicked-for-you", (opened.getSerializableExtra("arguments") as Argument).loadURL)

        // Each showing is recorded for the user: nothing is left to show.
        assertNull(backend.signedInMain("81300000101", account).backToHome())
    }
}
