/*
 * Drives the home tab of a user with no merchant through the app's real OTP sign-in against the
 * test backend, with one test for each credit status the backend is seeded with: NORMAL with a
 * payment method, no status at all, and AUDITING later switched to BLOCKED. Each test gets its
 * main screen from signedInMain. It then waits with idleUntil for the user info or view state that
 * the backend's answers fill in asynchronously, and only then clicks or asserts. LostRoutes is
 * installed before each test, so the first test can check that no route went unresolved during its
 * flow.
 */
package com.briretia.paylater.moudle.main

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.main.ui.NoMerchantHomeFragment
import com.briretia.paylater.moudle.main.ui.viewModel.NoMerchantHomeViewModel
import com.briretia.core.network.vo.Status
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.core.utils.AppEnv
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.paylater.moudle.kyc.KycFlowTest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab of a user with no merchant, for users the backend holds in each credit state. */
@RunWith(RobolectricTestRunner::class)
class NoMerchantHomeTest : BackendTest() {
    /**
     * Read on each use because Robolectric gives every test a fresh application, so a cached value
     * would point at an earlier test's instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /**
     * Finds the fragment by the tag "home"; the cast fails if that tag is missing or holds another
     * fragment type.
     */
    private fun MainActivity.home(): NoMerchantHomeFragment =
        supportFragmentManager.findFragmentByTag("home") as NoMerchantHomeFragment

    @Test
    fun aUserWithCreditAndAPaymentMethodStartsOnTheScannerAndSeesTheCampaignButton() {
        val main = backend.signedInMain("81300000001", JSONObject("""{"creditStatus":"NORMAL","paymentAssets":[{"last4":"4242"}]}"""))
        assertTrue(main.home().isVisible)
        // Waits until the user's credit status has loaded, so the scan button's enabled state
        // reflects the NORMAL credit and not the layout's initial state.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        assertTrue(main.findViewById<View>(R.id.tv_add_scan).isEnabled)
        // The campaign's floating button (an image) comes from the backend's campaigns.
        idleUntil { main.findViewById<View>(R.id.iv_campaign_button).takeIf { it.visibility == View.VISIBLE } }
        // Only the image variant of the campaign button is expected to be visible; the
        // lav_campaign_button view stays GONE.
        assertEquals(View.GONE, main.findViewById<View>(R.id.lav_campaign_button).visibility)
        // Its link is the app's referral page, which opens in the web page.
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.tv_floating_button).performClick()
        val web = idleUntil { shadowOf(app).nextStartedActivity }
        // The Argument extra carries the URL the web page loads, which is expected to be the
        // environment's base URL followed directly by referral.
        assertEquals(AppEnv.getBaseUrl() + "referral", (web.getSerializableExtra("arguments") as Argument).loadURL)

        // tv_start is pressed before the camera permission is granted, and it still starts the
        // scanner.
        main.findViewById<View>(R.id.tv_start).performClick()
        assertEquals(QRCaptureActivity::class.java.name, idleUntil { shadowOf(app).nextStartedActivity }.component?.className)
        // Scan, with the camera granted, opens the same scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.tv_add_scan).performClick()
        assertEquals(QRCaptureActivity::class.java.name, idleUntil { shadowOf(app).nextStartedActivity }.component?.className)
        // No route was recorded as lost at any point in the flow since the @Before call installed
        // LostRoutes.
        assertTrue(LostRoutes.paths.isEmpty())
    }

    @Test
    fun aUserWithNoCreditYetStartsTheCreditApplicationFlowOnItsFirstStep() {
        val main = backend.signedInMain("81300000002", JSONObject())
        // An empty account JSON leaves the backend to report UN_APPLIED, and the wait holds until
        // that exact status arrives, not just any status.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status?.takeIf { it == "UN_APPLIED" } }
        main.findViewById<View>(R.id.tv_start).performClick()
        // The flow comes from the stand-in; its first step (PERSONAL_INFO) opens above a back point.
        val backPoint = idleUntil { shadowOf(app).nextStartedActivity }
        // The started activity is a back point whose START_INTENT extra names the first step's
        // route; the step itself opens only when KycFlowTest opens the back point.
        assertEquals("/path/kyc_offline_web_view", backPoint.getParcelableExtra<StartIntent>("START_INTENT")?.getPath())
        KycFlowTest.openBackPoint(backPoint)
        KycFlowTest.assertOpened(app, "/path/kyc_offline_web_view")
    }

    @Test
    fun aUserUnderReviewIsToldSoAndCannotScanAndAPullShowsTheBlockTheBackendSetSince() {
        val main = backend.signedInMain("81300000003", JSONObject("""{"creditStatus":"AUDITING"}"""))
        val tip = main.findViewById<TextView>(R.id.tv_unable_scan_tip)
        // The tip starts empty and is filled once the credit answer arrives.
        idleUntil { tip.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("* Your credit application is being reviewed.", tip.text.toString())
        assertEquals(View.VISIBLE, tip.visibility)
        assertFalse(main.findViewById<View>(R.id.tv_add_scan).isEnabled)
        // The page's own first fetch answers before the backend blocks the user, so that a late
        // answer of it does not draw the review tip over the pull's.
        val home = ViewModelProvider(main.home())[NoMerchantHomeViewModel::class.java]
        // ViewModelProvider on the fragment returns the instance from the fragment's own store,
        // which is the one the page observes.
        idleUntil { home.getCreditLiveData().value?.takeIf { it.status == Status.SUCCESS } }

        // Reseeds the same phone number as BLOCKED; the app sees the change only when it fetches
        // again, which here is the pull.
        backend.seedUser(JSONObject("""{"phoneNumber":"+6281300000003","creditStatus":"BLOCKED"}"""))
        val refresh = main.findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        // autoRefresh returns true when it starts a refresh, which runs the page's fetch the same
        // way a manual pull would.
        assertTrue(refresh.autoRefresh())
        idleUntil { tip.text.toString().takeIf { it.contains("blocked") } }
        assertEquals("* Your account is blocked. Please call 1500-100 for help.", tip.text.toString())
        // After its answer arrives, the page must have ended the refresh rather than leaving it
        // spinning.
        assertFalse(refresh.isRefreshing)
    }
}
