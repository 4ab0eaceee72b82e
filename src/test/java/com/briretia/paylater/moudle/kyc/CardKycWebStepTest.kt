/*
 * Opens the card flow's KYC web step by its ARouter route, reusing the extras of the flow web step
 * that a back point started, and drives it through its bridge methods. Each test first gets a back
 * point intent, either from the home tab's Start or from a FlowEngine run over the card node map.
 * It creates that back point, takes the web-step intent it starts and re-routes those extras to
 * the card route, with the back point as context. Outside the card flow, a submit error shows a
 * toast and a success opens the OCR module. Inside it, a success opens the Flutter card status
 * page, sends KYC_RESULT and finishes the page.
 */
package com.briretia.paylater.moudle.kyc

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.flowenginelib.FlowDataWrapper.FlowPage
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.openBackPoint
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.widget.webview.ui.CardKYCOfflineWebViewActivity
import com.briretia.paylater.widget.webview2.WebViewLayout
import engine.FlutterManager
import flowengine.FlowEngine
import flutterroute.FlutterPages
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
import org.robolectric.shadows.ShadowToast
import wendu.dsbridge.DWebView

/**
 * The card flow's KYC web step `/path/card_kyc_offline_web_view`. No node map routes to it and nothing
 * starts the card flow, so it is opened by its route with the extras of a flow's web step.
 */
@RunWith(RobolectricTestRunner::class)
class CardKycWebStepTest : BackendTest() {
    /**
     * The application is read on each access and cast to PaylaterApp to reach its user repository.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /** The card web step opened by its route in place of the flow's web step [started] (its back point's intent). */
    private fun openCardStep(started: Intent): CardKYCOfflineWebViewActivity {
        // Creating the back point makes it start the flow's own web step, whose intent is used
        // only for its extras.
        val backPoint = openBackPoint(started).get()
        val step = idleUntil { shadowOf(app).nextStartedActivity }
        // The back point is the navigation context, so the card step starts from it as the flow's
        // page would.
        ARouter.getInstance().build("/path/card_kyc_offline_web_view").with(step.extras).navigation(backPoint)
        // This second read gets the card step's intent; the web step's intent was consumed just
        // above.
        return Robolectric.buildActivity(CardKYCOfflineWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
    }

    /**
     * The layout's web view is cast to DWebView to reach dispatch.
     */
    private val CardKYCOfflineWebViewActivity.webView get() = findViewById<WebViewLayout>(R.id.web_view_layout).webView as DWebView

    @Test
    fun outsideTheCardFlowAnErrorShowsAndASubmittedModuleOpensTheNextStep() {
        val main = backend.signedInMain("81300000031", JSONObject())
        // Start is clicked only once the signed-in user's info carries a credit flow status.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        val webView = openCardStep(idleUntil { shadowOf(app).nextStartedActivity }).webView
        // Outside the card flow the page loads the BNPL personal-info module.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/kyc?moduleType=PERSONAL_INFO&type=BNPL&businessLine=BNPL"))

        // The error's message is the text the toast must show.
        webView.dispatch("submitKYCModuleError", """{"code":"CREDIT_USED_EMAIL","message":"This email is already used"}""")
        idleUntil { ShadowToast.showedToast("This email is already used").takeIf { it } }
        webView.dispatch("submitKYCModuleSuccess", """{"submitResult":"SUCCESS"}""")
        assertOpened(app, "/path/OcrModuleActivity")
    }

    @Test
    fun inTheCardFlowASubmittedModuleSendsKycResultAndOpensTheCardStatusPage() {
        // A card flow routed by the card node map; its first page goes through a back point.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Two modules in order, which the card node map turns into the flow's pages.
        val modules = listOf(CreditApplicationModule("PERSONAL_INFO"), CreditApplicationModule("OCR"))
        // buildNodes takes an array of module lists, and each node becomes a FlowPage of name,
        // path and web URL.
        val pages = CardFlowNodeProvider().buildNodes(arrayOf(modules), false, null).map { FlowPage(it.name, it.path, it.webUrl) }
        // Module data is keyed by module name, and CARD is the business line the loaded URL shows
        // below.
        val data = FlowData(pageToModuleMap = modules.associate { it.module!! to FlowPageData(it) }, businessLine = "CARD")
        // Starting the flow records a start intent, which openCardStep treats as the back point's.
        FlowEngine.start(host, pages, data, KycPageNavigator(), KycPreStorage())
        val page = openCardStep(idleUntil { shadowOf(app).nextStartedActivity })
        val webView = page.webView
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/kyc?type=CARD&moduleType=PERSONAL_INFO&businessLine=CARD"))

        webView.dispatch("submitKYCModuleSuccess", """{"submitResult":"SUCCESS"}""")
        // FlutterPages.opened lists Flutter pages in opening order, so its last entry is the page
        // the submit opened.
        val opened = idleUntil { FlutterPages.opened.lastOrNull() }
        assertEquals("/path/card/card_status" to "explain", opened.path to opened.extras["uiStyle"])
        assertEquals("KYC_RESULT", FlutterManager.getInstance().getChannel().sentEvents.last().first)
        // Having handed off, the card step finishes itself.
        assertTrue(page.isFinishing)
    }
}
