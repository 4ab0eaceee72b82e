/*
 * Robolectric tests that drive the card KYC launch from a signed-in web page's openKycFlow bridge
 * call. webPage signs in a seeded user, discards the screens that sign-in started, then routes to
 * the web view and builds the activity that route asked for. openKycFlow sends the bridge call and
 * returns a reader for the answer, because the answer arrives later through a callback.
 * answerLocation checks that coarse location is the only permission requested, sets the grant
 * state, and delivers the result by hand. Each test must call these in order: page, bridge call,
 * location answer, then its checks.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.card

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.openBackPoint
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The card/cash KYC launcher (CardKycProcessJumpHandler), started by a web page's openKycFlow
 * bridge call: the flow comes from the backend, location is asked for, then the flow's first page
 * opens through its back point.
 */
@RunWith(RobolectricTestRunner::class)
class CardKycLaunchTest : BackendTest() {
    /**
     * Read through a getter so that each test sees the application Robolectric made for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /** A web page of a user signed in with [seed]. */
    private fun webPage(phone: String, seed: JSONObject): DefaultWebViewActivity {
        backend.signedInMain(phone, seed)
        // Empties the queue of started activities, so the next nextStartedActivity is the web view
        // the route below starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "card")).navigation()
        // The intent the route recorded is the one used to build the real activity.
        return Robolectric.buildActivity(DefaultWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
    }

    /** The page calls openKycFlow with [params]; its answer, once given. */
    private fun DefaultWebViewActivity.openKycFlow(params: String): () -> Any? {
        // The bridge answers through a callback, so the answer is kept here and the returned
        // lambda reads it whenever the caller polls.
        var answer: Any? = null
        findViewById<WebViewLayout>(R.id.web_view_layout).webView!!.dispatch("openKycFlow", params) { answer = it }
        return { answer }
    }

    /** Answers the location request [page] made: granted, else denied (for good when [rationale] is false). */
    private fun answerLocation(page: DefaultWebViewActivity, grant: Boolean, rationale: Boolean = true) {
        // idleUntil keeps the looper running until the page has made its permission request.
        val asked = idleUntil { shadowOf(page).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // The shadow app's permission state must match the result passed in, because later
        // permission checks read it.
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions) else shadowOf(app).denyPermissions(*asked.requestedPermissions)
        // When access is denied and rationale is false, the request counts as turned down for
        // good; the forced case relies on this to show the settings prompt.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, rationale)
        // the system's permission dialog is the last screen started so far
        while (shadowOf(app).nextStartedActivity != null) Unit
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric shows no real permission dialog, so the page is given the result directly,
        // using the request code it asked with.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        // Runs whatever the result handler posted before the caller looks at the outcome.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aCardApplicationAsksForLocationThenOpensTheCardFlowsFirstPage() {
        val page = webPage("81300000061", JSONObject("""{"cardApplyId":"card-61"}"""))
        // The page's applyId matches the seeded cardApplyId, so the backend finds the application
        // and returns its flow.
        page.openKycFlow("""{"businessLine":"CARD","applyId":"card-61","redirectUrl":"/path/main"}""")
        answerLocation(page, grant = true)
        // The screen the launcher starts goes through openBackPoint; only after that must the
        // flow's first page be the offline KYC web view route.
        openBackPoint(idleUntil { shadowOf(app).nextStartedActivity })
        assertOpened(app, "/path/kyc_offline_web_view")
    }

    @Test
    fun aForcedLocationTurnedDownOffersTheSettingsAndOpensNoPageAndAnUnknownApplicationIsRefused() {
        // The seed sets gpsAcquisition to FORCED, so location is mandatory for this application.
        val page = webPage("81300000062", JSONObject("""{"cardApplyId":"card-62","gpsAcquisition":"FORCED"}"""))
        page.openKycFlow("""{"businessLine":"CARD","applyId":"card-62"}""")
        // Denied with no rationale, the launcher cannot ask again; it shows the settings prompt
        // and does not go on.
        answerLocation(page, grant = false, rationale = false)
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(R.string.permission_settings_desc), prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)

        // The same page can still make a bridge call; this applyId matches no seeded application,
        // so the answer comes back as an error code.
        val answer = page.openKycFlow("""{"businessLine":"CARD","applyId":"card-0"}""")
        // The answer is null until the callback fires, and the as? cast keeps idleUntil polling
        // until a JSONObject arrives.
        assertEquals("CARD_APPLICATION_NOT_FOUND", idleUntil { answer() as? JSONObject }.getString("code"))
        idleUntil { ShadowToast.showedToast("Card application not found").takeIf { it } }
    }
}
