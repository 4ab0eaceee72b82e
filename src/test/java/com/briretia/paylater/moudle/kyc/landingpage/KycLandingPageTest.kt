package com.briretia.paylater.moudle.kyc.landingpage

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.core.os.bundleOf
import com.briretia.biometrics.KycLivenessTest.Companion.LICENCE_REFUSED
import com.briretia.biometrics.KycLivenessTest.Companion.passLicenceCheck
import com.briretia.biometrics.kyc.KYCLivenessActivity
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.openBackPoint
import com.briretia.paylater.moudle.kyc.newocr.FragmentAction
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleActivity
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraStyleTwoFragment
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
 * The landing web page a KYC step opens on (the account's module has showLandingPage): the OCR
 * step's verify-identity page and the liveness step's facial-verification page, and what the
 * page's choice (its gotoKYCPage call through the bridge) leads to.
 */
@RunWith(RobolectricTestRunner::class)
class KycLandingPageTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun setUp() {
        LostRoutes.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun licenceBack() = passLicenceCheck(false)

    /** Signs [phone] in with [module] left to do on its landing page, taps Start and opens the step's screen. */
    private fun <A : Activity> openStep(phone: String, module: String, type: Class<A>, account: JSONObject = JSONObject()): A {
        val main = backend.signedInMain(phone, account.put("kycModules", JSONArray(listOf(module))).put("landingPages", JSONArray(listOf(module))))
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        openBackPoint(idleUntil { shadowOf(app).nextStartedActivity })
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(type.name, opened.component?.className)
        return Robolectric.buildActivity(type, opened).setup().get()
    }

    private fun FragmentActivity.landingPage(): Pair<KycLandingPageOfflineFragment, DWebView> {
        val page = idleUntil { supportFragmentManager.findFragmentById(R.id.fragment_container) as? KycLandingPageOfflineFragment }
        return page to page.requireView().findViewById<WebViewLayout>(R.id.web_view_layout).webView as DWebView
    }

    /** The page's answer to its call [method] with [args]. */
    private fun DWebView.call(method: String, args: String): JSONObject {
        var answer: Any? = null
        dispatch(method, args) { answer = it }
        return idleUntil { answer as? JSONObject }
    }

    @Test
    fun theOcrLandingPageChoiceOpensTheCameraAndAnUnknownPageIsRefused() {
        val activity = openStep("81300000701", "OCR", OcrModuleActivity::class.java)
        val (page, webView) = activity.landingPage()
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/verify-identity?type=ID_CARD"))

        // A page name the landing page does not know is answered as a failure, and the page stays.
        assertEquals("GOTO_KYC_PAGE_FAILED", webView.call("gotoKYCPage", """{"pageName":"MY_INFO"}""").getString("code"))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) === page)

        // "Take a photo": the OCR step goes on to its camera.
        val answer = webView.call("gotoKYCPage", """{"pageName":"OCR","OCR":{"photoSource":"TAKE_PICTURE"}}""")
        assertEquals("SUCCESS", answer.getString("code"))
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? OcrCameraStyleTwoFragment }
    }

    /**
     * The page's liveness choice is answered with the backend's licence refusal and the page stays;
     * behind the check (the SDK put where a passed check leaves it, and the page's "next"), the
     * landing page makes way for the detection, whose result is submitted.
     */
    @Test
    fun theFacialLandingPageIsAnsweredTheRefusedLicenceAndBehindItTheDetectionRuns() {
        val activity = openStep("81300000702", "LIVENESS_CHECKING", KYCLivenessActivity::class.java)
        val (page, webView) = activity.landingPage()
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/facial-verification"))
        for ((method, name) in listOf("gotoKYCPage" to "LIVENESS_CHECKING", "gotoPage" to "IVS_LIVENESS_CHECKING")) {
            val answer = webView.call(method, """{"pageName":"$name"}""")
            assertEquals("LICENSE_UNAVAILABLE" to LICENCE_REFUSED, answer.getString("code") to answer.getString("message"))
        }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) === page)

        passLicenceCheck()
        ShadowToast.reset()
        activity.supportFragmentManager.setFragmentResult("fragment_request_key_kyc_landing", bundleOf("key_action" to "next"))
        idleUntil { ShadowToast.showedToast("Your information has been submitted.").takeIf { it } }
        val application = backend.state().getJSONObject("users").getJSONObject("+6281300000702").getJSONObject("application")
        assertEquals("AUDITING", application.getString("status"))
    }

    /** A camera refused on the permission page answers the page's liveness choice with the hint the screen shows. */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun aRefusedCameraAnswersThePagesLivenessChoice() {
        val activity = openStep("81300000705", "LIVENESS_CHECKING", KYCLivenessActivity::class.java)
        val (_, webView) = activity.landingPage()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        while (shadowOf(app).nextStartedActivity != null) Unit
        var answer: Any? = null
        webView.dispatch("gotoKYCPage", """{"pageName":"LIVENESS_CHECKING"}""") { answer = it }
        val asking = idleUntil { shadowOf(app).nextStartedActivity }
        val page = Robolectric.buildActivity(Class.forName(asking.component!!.className) as Class<Activity>, asking).setup().get()
        val asked = shadowOf(page).lastRequestedPermission
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val reply = idleUntil { answer as? JSONObject }
        assertEquals("ERROR" to app.getString(R.string.camera_permission_denied_hint), reply.getString("code") to reply.getString("message"))
    }

    /**
     * The older OCR tutorial page (LandingPageFragment), shown by its newInstance in the OCR screen:
     * the page's "OCR" choice is answered and handed to the screen as its OCR_LANDING_PAGE result;
     * Back is its cancel.
     */
    @Test
    fun theTutorialPageHandsTheOcrChoiceToTheScreen() {
        val activity = openStep("81300000704", "OCR", OcrModuleActivity::class.java)
        val results = mutableListOf<FragmentAction.LandingPageAction>()
        activity.supportFragmentManager.setFragmentResultListener("OCR_LANDING_PAGE", activity) { _, bundle ->
            results += bundle.getSerializable("FRAGMENT_RESULT_ACTION") as FragmentAction.LandingPageAction
        }
        val page = LandingPageFragment.newInstance(AbstractWebFragment.Companion.Arguments("https://kyc.example/tutorial"), "app-1")
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commitNow()
        val webView = page.webView()
        assertEquals("https://kyc.example/tutorial", shadowOf(webView).lastLoadedUrl)

        assertEquals("GOTO_KYC_PAGE_FAILED", webView.call("gotoKYCPage", """{"pageName":"MY_INFO"}""").getString("code"))
        assertEquals("SUCCESS", webView.call("gotoKYCPage", """{"pageName":"OCR","OCR":{"photoSource":"TAKE_PICTURE"}}""").getString("code"))
        val chosen = idleUntil { results.singleOrNull() }
        assertEquals("TAKE_PICTURE", chosen.entity?.photoSource)
        assertEquals(true to false, chosen.isSuccess to chosen.isCancelled)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(FragmentAction.LandingPageAction(null, false, true), idleUntil { results.getOrNull(1) })
    }
}
