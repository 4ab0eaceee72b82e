/*
 * Tests how camera permission requests end, under Robolectric where no system dialog appears. Each
 * test reads the request the page made, sets the granted or denied state and the rationale flag on
 * the shadows, then calls onRequestPermissionsResult by hand with the page's own request code.
 * scanAndAnswer covers the home tab's Scan, following whatever page it starts; other tests cover
 * RequestPermissionsFragment's status callback, the QR scanner's own request and a web page's
 * bridge calls. A denial with the rationale flag false stands for "don't ask again", and it is
 * then that the settings prompt appears, whose positive button starts the app-details screen for
 * this package. LostRoutes.paths is expected to stay empty in the flows that check it.
 */
package com.briretia.commonbiz.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.widget.RequestPermissionsFragment
import com.briretia.commonbiz.widget.getPermissionStatus
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The camera permission the home tab's Scan asks for: the system dialog's answer decides whether
 * the scanner opens, the code's message shows, or (denied for good) the settings prompt leads to
 * the app's settings page.
 */
@RunWith(RobolectricTestRunner::class)
class CameraPermissionTest : BackendTest() {
    /**
     * A getter, read on each use, so it is the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /**
     * Installed before each test, so LostRoutes.paths can be checked at its end.
     */
    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /**
     * Taps Scan and answers the system dialog that the permission library's own page shows:
     * [grant], else a denial after which [rationale] false means "don't ask again".
     */
    @Suppress("UNCHECKED_CAST")
    private fun scanAndAnswer(phone: String, grant: Boolean, rationale: Boolean = true) {
        // The same profile, NORMAL credit and one card, that the QR test seeds.
        val main = backend.signedInMain(phone, JSONObject("""{"creditStatus":"NORMAL","paymentAssets":[{"last4":"4242"}]}"""))
        // Waits until the user info with the credit status has loaded, so the home tab has its
        // data before Scan is tapped.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        // Paths recorded while signing in are dropped, so the tests' empty checks cover only the
        // Scan flow.
        LostRoutes.paths.clear()
        // Each read pops one started activity; the empty loop drains the queue, so the next read
        // sees only what Scan starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.findViewById<View>(R.id.tv_add_scan).performClick()
        val intent = idleUntil { shadowOf(app).nextStartedActivity }
        // The class comes from the started intent, so the test follows whichever page Scan opens;
        // the unchecked cast is why the warning is suppressed.
        val page = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val asked = shadowOf(page).lastRequestedPermission
        // The page must have asked for the camera permission alone.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Makes later permission checks agree with the answer delivered below.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // After a denial, false makes the permission code treat it as denied for good; the default
        // true leaves a plain denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the answer with the page's own request code, as the system would after its
        // dialog.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        // Runs the toasts, dialogs and starts the answer queued on the main looper.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun grantedOpensTheScanner() {
        scanAndAnswer("81300000011", grant = true)
        // A grant leads straight to QRCaptureActivity.
        assertEquals(QRCaptureActivity::class.java.name, idleUntil { shadowOf(app).nextStartedActivity }.component?.className)
        assertTrue(LostRoutes.paths.isEmpty())
    }

    @Test
    fun deniedShowsTheCodesMessageAndOpensNothing() {
        scanAndAnswer("81300000012", grant = false)
        // A plain denial shows the denied hint; no settings prompt is checked here.
        assertEquals(app.getString(R.string.camera_permission_denied_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(LostRoutes.paths.isEmpty())
    }

    @Test
    fun deniedForGoodShowsTheSettingsPromptWhichOpensTheAppsSettings() {
        scanAndAnswer("81300000013", grant = false, rationale = false)
        // Denied for good shows its own hint as a toast and also the settings prompt.
        assertEquals(app.getString(R.string.camera_permission_never_ask_hint), ShadowToast.getTextOfLatestToast())
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(R.string.camera_open_seting), prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Drains what was started so far, so the read below sees only the button's start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // The device's Settings app, which answers the app-details screen.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        // Robolectric's package manager resolves no activity for an intent unless one is
        // registered; this registers the device's Settings app for it.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button starts the app-details screen for this package, no router path is lost.
        val settings = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        assertTrue(LostRoutes.paths.isEmpty())
    }

    /**
     * The status-reporting request (the OCR camera's): the system dialog's denial reports
     * notAuthorized; asked again with no rationale, the settings prompt opens the app's settings;
     * once held, authorized at once without asking.
     */
    @Test
    fun aStatusRequestReportsTheDenialThenOffersTheSettingsThenAnswersAtOnceWhenHeld() {
        // An empty profile: the request is made straight on the main activity, with no page in
        // between.
        val main = backend.signedInMain("81300000014", JSONObject())
        val statuses = mutableListOf<PermissionStatus>()
        // Each ask makes one request with the choice dialog off and no custom settings config;
        // every status the callback reports is appended, so the count of callbacks is checked too.
        fun ask() = RequestPermissionsFragment.requestPermissions(main, permissionName = "camera", withChoiceDialog = false,
            choiceDialogUIConfig = null, goSettingConfig = null) { statuses += it }

        ask()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // The denial is delivered by hand, as in scanAndAnswer.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        // One denial, one NotAuthorized.
        assertEquals(listOf(PermissionStatus.NotAuthorized), statuses)

        // Rationale false marks the earlier denial as final for the next ask.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // Drains earlier starts, so the settings read below sees only the prompt's start.
        while (shadowOf(main).nextStartedActivity != null) Unit
        ask()
        // The second ask shows the settings prompt with the permission library's settings text.
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(R.string.permission_settings_desc), prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = idleUntil { shadowOf(main).nextStartedActivity }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        // Opening settings reports NotAuthorized a second time, as the permission is still not
        // held.
        assertEquals(listOf(PermissionStatus.NotAuthorized, PermissionStatus.NotAuthorized), statuses)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // No result is delivered this time: with the permission held, ask reports Authorized at
        // once.
        ask()
        assertEquals(PermissionStatus.Authorized, statuses.last())
        // getPermissionStatus reads the same state for "camera" without asking.
        assertEquals(PermissionStatus.Authorized, getPermissionStatus("camera", main))
    }

    @Test
    fun theQrScanTurnedDownForGoodOffersTheCameraSettings() {
        val main = backend.signedInMain("81300000015", JSONObject("""{"creditStatus":"NORMAL","paymentAssets":[{"last4":"4242"}]}"""))
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        // On this profile tv_start opens QRCaptureActivity, which asks for the camera itself.
        main.findViewById<View>(R.id.tv_start).performClick()
        val scan = Robolectric.buildActivity(QRCaptureActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        val asked = shadowOf(scan).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // Denial with rationale false, the denied-for-good case, delivered straight to the
        // scanner.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val prompt = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(app.getString(R.string.camera_open_seting), prompt.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Drains earlier starts, so the read below sees only the prompt's start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The scanner's prompt leads to the same app-details screen for this package.
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun aWebPageChecksAndRequestsThePermissionThroughTheBridge() {
        // Opens the default web page through its router path with the help page as its Argument;
        // the navigation shows up as a started activity, built on the next line.
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = AppEnv.getBaseUrl() + "help")).navigation()
        val page = Robolectric.buildActivity(DefaultWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        val webView = page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        // Dispatches one bridge method and waits for its callback; answered tells a null answer
        // from none yet, since answer alone cannot.
        fun call(method: String, args: String): Any? {
            var answer: Any? = null
            var answered = false
            webView.dispatch(method, args) { answer = it; answered = true }
            idleUntil { answered.takeIf { it } }
            return answer
        }
        // Before any request the camera status is notDetermined.
        assertEquals("notDetermined", (call("checkPermission", """{"permission":"camera"}""") as JSONObject).getString("status"))
        // A permission name the bridge does not handle answers notSupported.
        assertEquals("notSupported", (call("requestPermission", """{"permission":"bluetooth"}""") as JSONObject).getString("status"))

        var answer: Any? = null
        // Not waited on: the answer comes only after the permission result delivered below.
        webView.dispatch("requestPermission", """{"permission":"camera","disabledToastHint":"Camera is off"}""") { answer = it }
        val asked = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denial answers notAuthorized, and the page's disabledToastHint is shown as the
        // toast.
        assertEquals("notAuthorized", idleUntil { answer as? JSONObject }.getString("status"))
        assertEquals("Camera is off", ShadowToast.getTextOfLatestToast())
    }
}
