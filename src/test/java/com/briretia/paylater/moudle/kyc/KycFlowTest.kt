/*
 * Runs the credit-application flow from a signed-in home screen and checks its steps and back
 * points. startFlow clicks Start once the user's credit flow status has loaded and returns the
 * intent of the back point screen. Tests then either read the flow id from that intent's
 * START_INTENT and drive a FlowEngine directly, or create the back point with openBackPoint and
 * follow the pages it starts. Engines built on the same flow id see the same current page and
 * data, and the data can still be read after the in-memory map is cleared. assertOpened checks the
 * next started activity or, when ARouter lost the route, the last lost path.
 */
package com.briretia.paylater.moudle.kyc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import androidx.core.os.bundleOf
import com.briretia.commonbiz.utils.flows.BackPoint1Activity
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.core.bridge.bean.RouterType
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.landingpage.ReturnKycLandingPageActivity
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.briretia.paylater.moudle.main.signedInMain
import flowengine.FlowEngine
import wendu.dsbridge.DWebView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The credit-application flow: the step after a submitted one, and the back point it returns through. */
@RunWith(RobolectricTestRunner::class)
class KycFlowTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /**
     * LostRoutes.paths then collects routes ARouter cannot find, which assertOpened falls back to.
     */
    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /** Starts the flow from the home tab's Start; the back point screen that holds its first page. */
    private fun startFlow(phone: String): Intent {
        val main = backend.signedInMain(phone, JSONObject())
        // Start is clicked only after user info has a credit flow status.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        return idleUntil { shadowOf(app).nextStartedActivity }
    }

    @Test
    fun afterASubmittedStepTheNextOneOpensAndTheStandInMovesOn() {
        // The back point carries the page it opens as a StartIntent, and that intent's data holds
        // the flow id among its extras.
        val backPoint = startFlow("81300000021").getParcelableExtra<StartIntent>("START_INTENT")!!.getIntentData()!!
        val flowId = backPoint.getString(FlowEngine.KEY_FLOW_ID)!!
        // A plain Activity holding those extras is enough to build an engine on.
        val page = Robolectric.buildActivity(Activity::class.java, Intent().putExtras(backPoint)).setup().get()
        // Given an existing flow id, the engine attaches to that flow, and its current page and
        // total count come from it.
        val engine = FlowEngine<FlowData>(page, flowId, KycPageNavigator(), KycPreStorage())
        assertEquals("PERSONAL_INFO" to 3, engine.getCurrentPage()?.pageId to engine.getTotalCount())
        assertTrue(engine.getCurrentPage()!!.webUrl!!.endsWith("/kyc?moduleType=PERSONAL_INFO&type=BNPL&businessLine=BNPL"))

        // The stand-in takes the steps in order only: liveness before OCR is refused.
        val repo = ProcessCreditApplicationRepo(app.apiFactory)
        // Submits one module for the flow's credit application and takes the first emitted
        // response, with runBlocking keeping the test synchronous.
        fun submit(module: String) = runBlocking {
            repo.newKycSubmit(ApplicationInfo(engine.getData()?.creditApplicationFlow?.creditApplicationId, submitModules = listOf(SubmitCreditApplicationModule(module)))).first()
        }
        assertEquals("SUCCESS", submit("PERSONAL_INFO").code)
        // runCatching turns the refusal into its exception so that its message can be compared.
        assertEquals("This step cannot be submitted now", runCatching { submit("LIVENESS_CHECKING") }.exceptionOrNull()?.message)

        // navigate returns true here and opens the next step, OCR.
        assertTrue(engine.navigate())
        assertOpened(app, "/path/OcrModuleActivity")
        // A page opened later finds the flow at OCR, the second of three steps.
        val ocr = FlowEngine<FlowData>(Robolectric.buildActivity(Activity::class.java).get(), flowId, KycPageNavigator(), KycPreStorage())
        // A new engine on the same flow id sees the advanced state: OCR at step 2.
        assertEquals("OCR" to 2, ocr.getCurrentPage()?.pageId to ocr.getCurrentStep())

        // After a restart of the process (the flows' data in memory gone), the page reads the flow's data from storage.
        val applicationId = engine.getData()!!.creditApplicationFlow!!.creditApplicationId!!
        (FlowEngine::class.java.getDeclaredField("DATA").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // With the DATA map cleared by reflection, this read is served from the flow's stored
        // data.
        assertEquals(applicationId, ocr.getData()?.creditApplicationFlow?.creditApplicationId)
    }

    @Test
    fun aBackPointsLinkThatNeedsSignInOpensTheSignInPageForASignedOutUser() {
        // The link is flagged needLogin in its extras, and no user is signed in for this test.
        val link = StartIntent("paylater://payment-code", RouterType.DeepLink, bundleOf("needLogin" to true))
        // setup() runs create through resume, and during that the back point acts on its link.
        Robolectric.buildActivity(BackPoint1Activity::class.java, Intent().putExtra("START_INTENT", link)).setup()
        assertOpened(app, "/path/login")
    }

    @Test
    fun aBackPointOpensItsPageAndClosesWhenTheFlowReturnsToIt() {
        val backPoint = openBackPoint(startFlow("81300000022"))
        assertOpened(app, "/path/kyc_offline_web_view")
        // Its route is kept so that its removal can be checked after destroy.
        val mode = BackPointMKManager.getTopBackPoint()!!

        // Back on it (the flow's pages closed), it closes and frees its route.
        backPoint.pause().resume()
        assertTrue(backPoint.get().isFinishing)
        backPoint.destroy()
        // After destroy the route no longer appears among the manager's back points.
        assertFalse(mode.path in BackPointMKManager.getBackPoints())
    }

    @Test
    fun theWebStepLoadsItsPageAndASubmittedModuleOpensTheNextStep() {
        openBackPoint(startFlow("81300000023"))
        // The back point started the web step, and that intent builds the KYC web page.
        val page = Robolectric.buildActivity(KYCOfflineWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView as DWebView
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/kyc?moduleType=PERSONAL_INFO&type=BNPL&businessLine=BNPL"))

        // A SUCCESS submit result moves the flow on to its next step, OCR.
        webView.dispatch("submitKYCModuleSuccess", """{"submitResult":"SUCCESS"}""")
        assertOpened(app, "/path/OcrModuleActivity")
    }

    @Test
    fun aPagesReturnKycFlowOpensTheLandingPageWhoseAdditionalVerificationOpensTheFirstStep() {
        backend.signedInMain("81300000024", JSONObject())
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        // Drains every start recorded during sign-in, so the next read is the web view routed
        // below.
        while (shadowOf(app).nextStartedActivity != null) Unit
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "apply")).navigation()
        val web = Robolectric.buildActivity(DefaultWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        web.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
            .dispatch("openKycFlow", """{"businessLine":"BNPL","entryPoint":"RETURN_KYC_PAGE","isCloseContainerPage":true}""")
        // The bridge call starts a back point, and creating it makes the landing page start.
        openBackPoint(idleUntil { shadowOf(app).nextStartedActivity })
        assertTrue(web.isFinishing)
        val landing = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(ReturnKycLandingPageActivity::class.java.name, landing.component?.className)

        // Additional verification goes on to the flow's first module, the personal-information web step.
        val page = Robolectric.buildActivity(ReturnKycLandingPageActivity::class.java, landing).setup().get()
        page.findViewById<View>(R.id.cl_additional_verification).performClick()
        assertOpened(app, "/path/kyc_offline_web_view")
        // Without its flow the landing page closes at once.
        assertTrue(Robolectric.buildActivity(ReturnKycLandingPageActivity::class.java, Intent()).setup().get().isFinishing)
    }

    /**
     * The card KYC web step test imports these helpers as well.
     */
    companion object {
        /** The back point screen [started] names, created from it. */
        @Suppress("UNCHECKED_CAST")
        fun openBackPoint(started: Intent) =
            Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()

        /** The screen of [route] opened next: the one registered for it, else ARouter lost the route. */
        fun assertOpened(app: Application, route: String) {
            // Resolves the route through LogisticsCenter to the class ARouter would start; if that
            // throws, the route itself is expected, as LostRoutes records it.
            val expected = runCatching { ARouter.getInstance().build(route).also { LogisticsCenter.completion(it) }.destination.name }.getOrDefault(route)
            assertEquals(expected, idleUntil {
                // A started activity's class wins, and only otherwise is the last lost route read,
                // under the list's own lock.
                shadowOf(app).nextStartedActivity?.component?.className ?: synchronized(LostRoutes.paths) { LostRoutes.paths.lastOrNull() }
            })
        }
    }
}
