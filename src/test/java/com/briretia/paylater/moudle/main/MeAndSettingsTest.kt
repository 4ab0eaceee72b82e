/*
 * Robolectric tests of the Me tab and the settings screen against the backend's state. signedInMe
 * seeds a user from a JSON fragment, signs in by OTP, waits for the global config and opens main
 * on its Me tab. settings then taps through to the settings screen. next drains started activities
 * until it finds one of the requested class; open builds that one. The passcode flows reuse
 * passcodeStep and type, which reset toasts before entering a code, so each toast check only sees
 * what happened after the entry.
 */
package com.briretia.paylater.moudle.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import biometric.BiometricService
import com.briretia.core.analytics.EventTracker
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.DeviceBiometrics
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.core.view.InputView
import com.briretia.paylater.challenge.otp.ChallengeOTPActivity
import com.briretia.paylater.moudle.biometrics.BiometricsEnableBottomDialog
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.main.ui.settings.AccountDeletedActivity
import com.briretia.paylater.moudle.main.ui.settings.SettingsActivity
import com.briretia.paylater.moudle.passcode.PasscodeNewActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeAndSettingsTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /** The next screen opened (from any screen or the application) that is a [T]. */
    private inline fun <reified T : Activity> next(): Intent =
        idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name } }

    private inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(T::class.java, next<T>()).setup().get()

    /**
     * Null once the backend no longer has the account, which is how the deletion checks work.
     */
    private fun user(phone: String): JSONObject? = backend.state().getJSONObject("users").optJSONObject("+62$phone")

    /** Waits until the toast [text] has been shown. */
    private fun toastShown(text: String) = idleUntil { ShadowToast.showedToast(text).takeIf { it } }

    /** [phone]'s account, seeded with [settings], signed in by OTP: main opens on its Me tab. */
    private fun signedInMe(phone: String, settings: String = ""): MainActivity {
        // The settings argument is spliced in after the phone number, so it has to start with a
        // comma, as in `, "unpaidBills": true`.
        backend.seedUser(JSONObject("""{"phoneNumber": "+62$phone"$settings}"""))
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone))
            .setup().get()
        // Fills in the OTP the backend sent to the +62 form of the number, waiting until it
        // exists.
        otp.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<View>(R.id.btn_verify).performClick()
        // Main is built only after the global config has loaded, because the Me menu is read from
        // it.
        idleUntil { app.globalConfigUtil.getGlobalConfig() }
        return Robolectric.buildActivity(MainActivity::class.java, next<MainActivity>().putExtra("tab", "me")).setup().get()
    }

    private fun settings(phone: String, settings: String = ""): SettingsActivity {
        signedInMe(phone, settings).findViewById<View>(R.id.me_settings).performClick()
        return open()
    }

    /** Answers the secure-passcode step the backend asked for with [passcode]. */
    private fun passcodeStep(passcode: String): PasscodeNewActivity = open<PasscodeNewActivity>().apply { type(passcode) }

    private fun Activity.type(passcode: String) {
        // Clearing toasts first makes a later toastShown match only toasts raised by this entry.
        ShadowToast.reset()
        findViewById<TextView>(R.id.password_view).text = passcode
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun popupMessage(): String =
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() }

    @Test
    fun theMeMenuComesFromTheGlobalConfigAndOpensItsPages() {
        val main = signedInMe("81234567901")
        val menu = main.findViewById<LinearLayout>(R.id.me_menu)
        val rows = (0 until menu.childCount).map { menu.getChildAt(it) as TextView }
        // The stand-in's config shows merchants; this is a release build, so no debug row.
        assertEquals(
            listOf("Favourites", "Address", "Payment methods", "FAQ", "Contact us", "Refer a friend"),
            rows.map { it.text.toString() },
        )
        // Each pair is a row index and a path; the page must load backend.baseUrl plus that path
        // and use the row's text as its title.
        for ((row, path) in listOf(3 to "redirect?type=faq", 4 to "redirect?type=contact-us", 5 to "referral")) {
            rows[row].performClick()
            val page = next<DefaultWebViewActivity>().getSerializableExtra("arguments") as Argument
            assertEquals(backend.baseUrl + path, page.loadURL)
            assertEquals(rows[row].text.toString(), page.title)
        }
    }

    @Test
    fun logoutEndsOnTheGuideWithTheSessionCleared() {
        val settings = settings("81234567902")
        assertTrue(backend.state().getJSONObject("sessions").length() > 0)
        // The analytics packages carry the signed-in user until the logout.
        val userId = user("81234567902")!!.getString("userId")
        // Waits until the tracker holds the user id, so the null check after logout proves the
        // logout is what cleared it.
        idleUntil { EventTracker.getInstance().getUserId()?.takeIf { it == userId } }
        settings.tap(R.id.settings_logout)
        val guide = next<NewHomeGuideActivity>()
        // The guide is started with CLEAR_TASK, so nothing from the signed-in session stays on the
        // back stack.
        assertTrue(guide.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(app.userRepo.isLoggedIn())
        assertNull(EventTracker.getInstance().getUserId())
        val sessions = backend.state().getJSONObject("sessions")
        // No session left in the backend may still map to this user.
        assertFalse(sessions.keys().asSequence().any { sessions.getString(it) == userId })
    }

    @Test
    fun deleteAccountAsksForThePasscodeThenTheBackendDropsTheAccount() {
        val settings = settings("81234567903", """, "passcode": "135790"""")
        settings.tap(R.id.settings_delete_account)
        // A wrong passcode leaves the account in place and the toast shows the attempts left.
        val step = passcodeStep("000000")
        toastShown("The passcode is incorrect. 2 attempts left.")
        assertTrue(user("81234567903") != null)
        // The correct passcode opens the deleted screen, removes the account from the backend and
        // signs the user out.
        step.type("135790")
        val deleted = open<AccountDeletedActivity>()
        assertTrue(user("81234567903") == null)
        assertFalse(app.userRepo.isLoggedIn())
        deleted.tap(R.id.account_deleted_ok)
        next<NewHomeGuideActivity>()

        // An account with unpaid bills stays, with the code's message.
        val other = settings("81234567904", """, "unpaidBills": true""")
        other.tap(R.id.settings_delete_account)
        assertEquals("Please pay your bills before deleting your account.", popupMessage())
        assertTrue(user("81234567904") != null)
    }

    @Test
    fun aChangedSecurePasscodeSignsIn() {
        val settings = settings("81234567905", """, "passcode": "135790"""")
        // Kept so the sign-in screen below can be started for the same user.
        val userId = app.userRepo.getUserInfo()!!.userId
        settings.tap(R.id.settings_change_passcode)
        passcodeStep("135790")
        val create = open<PasscodeNewActivity>()
        // password_from tells the create screen which flow it belongs to, here a change of
        // passcode.
        assertEquals("secure_password_change", create.intent.getStringExtra("password_from"))
        create.type("802468")
        // Confirm becomes enabled only after a full passcode is typed, so the test waits for it
        // before clicking.
        idleUntil { create.findViewById<View>(R.id.bt_confirm).takeIf { it.isEnabled } }.performClick()
        val retype = open<PasscodeNewActivity>()
        retype.type("802468")
        // The retype screen finishes once the new passcode is saved.
        idleUntil { retype.isFinishing.takeIf { it } }

        val signIn = Robolectric.buildActivity(
            PasscodeNewActivity::class.java,
            Intent(app, PasscodeNewActivity::class.java).putExtra("password_type", "secure_password_verify")
                .putExtra("phone_number", "81234567905").putExtra("user_id", userId),
        ).setup().get()
        signIn.type("135790")
        // After the change, the old passcode is rejected and the new one opens main.
        toastShown("The passcode is incorrect. Please try again.")
        signIn.type("802468")
        next<MainActivity>()
    }

    @Test
    fun aForgottenPasscodeIsReplacedAfterACode() {
        val settings = settings("81234567907", """, "passcode": "135790"""")
        settings.tap(R.id.settings_forgot_passcode)
        val otpPage = open<ChallengeOTPActivity>()
        // The countdown shows once the code has been requested, so by then the backend's ivs_otps
        // holds it.
        idleUntil { otpPage.findViewById<TextView>(R.id.tv_countdown).takeIf { it.isShown } }
        val code = backend.state().getJSONObject("ivs_otps").getJSONObject("+6281234567907").getString("code")
        otpPage.findViewById<InputView>(R.id.et_otp).getEditTextView().setText(code)
        otpPage.tap(R.id.btn_verify)
        val create = open<PasscodeNewActivity>()
        assertEquals("secure_password_forget", create.intent.getStringExtra("password_from"))
        // The test compares against the stored value from before the reset, not against the typed
        // passcode, and waits until they differ.
        val before = user("81234567907")!!.getString("passcode")
        create.type("975310")
        idleUntil { create.findViewById<View>(R.id.bt_confirm).takeIf { it.isEnabled } }.performClick()
        open<PasscodeNewActivity>().type("975310")
        idleUntil { (user("81234567907")!!.getString("passcode") != before).takeIf { it } }

        // An account without a passcode has none to reset: the code's message.
        val other = settings("81234567908")
        other.tap(R.id.settings_forgot_passcode)
        assertEquals("Your secure passcode cannot be reset here. Please contact us.", popupMessage())
    }

    @Test
    fun biometricLoginTurnedOnRegistersTheDeviceKeyAndTurnedOffForgetsIt() {
        DeviceBiometrics.install()
        val settings = settings("81234567906", """, "passcode": "135790"""")
        settings.tap(R.id.settings_biometrics)
        // Turning biometrics on first shows a bottom sheet; its confirm button leads on to the
        // passcode step.
        val sheet = idleUntil { settings.supportFragmentManager.findFragmentByTag("BiometricsEnableBottomDialog") as? BiometricsEnableBottomDialog }
        sheet.requireDialog().findViewById<View>(R.id.bt_confirm).performClick()
        passcodeStep("135790")
        // Once the passcode is verified, the backend records this device's id as the biometric
        // device.
        val device = idleUntil { user("81234567906")!!.optJSONObject("biometricDevice") }
        assertEquals(DeviceInfoUtils.getDeviceId(), device.getString("deviceId"))
        toastShown("Biometric login is turned on")
        assertTrue(BiometricService(app).isEnabled())
        assertEquals("Biometric login: on", settings.findViewById<TextView>(R.id.settings_biometrics).text.toString())

        ShadowToast.reset()
        // A second tap turns biometrics off, which drops the device from the backend and clears
        // the local flag.
        settings.tap(R.id.settings_biometrics)
        toastShown("Biometric login is turned off")
        assertFalse(user("81234567906")!!.has("biometricDevice"))
        assertFalse(BiometricService(app).isEnabled())

        // On here but not with the backend: turning it off shows the backend's message.
        app.getSharedPreferences(BiometricService.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(BiometricService.KEY_ENABLED, true).commit()
        ShadowToast.reset()
        settings.tap(R.id.settings_biometrics)
        toastShown("Biometric login is not turned on.")
    }
}
