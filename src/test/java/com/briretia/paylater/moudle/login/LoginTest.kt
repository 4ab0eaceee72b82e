/*
 * Robolectric tests of sign-in, run against the test backend's state. openLogin goes from the
 * guide screen to the login screen, and form waits for the login fragment's view and binds it. The
 * tests tick the two required agreement boxes and enter a number, then sign in by one of three
 * routes: an OTP read from the backend's otps, a code WhatsApp hands back, or a biometric key.
 * enrolledDevice sets up the device keystore, the enabled preference and the backend's record of
 * the device. quickLogin then taps the biometric card and answers the prompt. Each check reads
 * either the backend state or the app's userRepo.
 */
package com.briretia.paylater.moudle.login

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import biometric.BiometricService
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.DeviceBiometrics
import com.briretia.paylater.DevicePrompt
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.login.ui.LoginActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.whatsapp.WhatsAppCodeReceiverActivity
import com.briretia.paylater.widget.webview2.Argument
import com.google.firebase.analytics.FirebaseAnalytics
import databinding.FragmentLoginBinding
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {
    /**
     * Waits for the next activity started from that screen and returns its intent without building
     * the activity.
     */
    private fun nextScreen(from: Activity): Intent = idleUntil { shadowOf(from).nextStartedActivity }

    /**
     * The guide's start button is clicked only after the global config has loaded.
     */
    private fun openLogin(): LoginActivity {
        val guide = Robolectric.buildActivity(NewHomeGuideActivity::class.java).setup().get()
        idleUntil { (guide.application as PaylaterApp).globalConfigUtil.getGlobalConfig() }
        guide.findViewById<TextView>(R.id.guide_start).performClick()
        val next = nextScreen(guide)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    /**
     * Polls until the login fragment's view exists, then binds it.
     */
    private fun LoginActivity.form(): FragmentLoginBinding =
        idleUntil { supportFragmentManager.fragments.firstOrNull()?.view?.let { FragmentLoginBinding(it) } }

    /**
     * The backend keys sent OTPs by the full +62 number; this returns null until a code has been
     * sent.
     */
    private fun otpSentTo(phone: String): String? =
        backend.state().getJSONObject("otps").optJSONObject(phone)?.getString("code")

    @Test
    fun newUserSignsInWithTheOtpTheBackendSent() {
        val login = openLogin()
        val form = login.form()
        // The agreements come from the backend; the required two are checked by the user, who
        // unticks the offers (the marketing consent).
        idleUntil { form.cl2.childCount.takeIf { it == 3 } }
        (0..1).forEach { (form.cl2.getChildAt(it) as CheckBox).isChecked = true }
        (form.cl2.getChildAt(2) as CheckBox).isChecked = false

        // Waits for the error text to appear; then the error must read invalid and submit must
        // stay disabled.
        form.etPhone.getEditTextView().setText("0712345678")
        idleUntil { form.etPhone.errorText().takeIf { it.isNotEmpty() } }
        assertEquals("Invalid mobile number", form.etPhone.errorText())
        assertFalse(form.btnSubmit.isEnabled)

        form.etPhone.getEditTextView().setText("081234567890")
        // Submit becomes enabled only after the number is accepted, and at that point the error
        // text is empty.
        idleUntil { form.btnSubmit.isEnabled.takeIf { it } }
        assertEquals("", form.etPhone.errorText())
        form.btnSubmit.performClick()
        val otpIntent = nextScreen(login)
        assertEquals(OTPVerifyActivity::class.java.name, otpIntent.component?.className)
        // The 0-prefixed number reaches the OTP screen without its leading 0, and the backend keys
        // it with +62 in front.
        assertEquals("81234567890", otpIntent.getStringExtra("phone_number"))

        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, otpIntent).setup().get()
        val code = idleUntil { otpSentTo("+6281234567890") }
        val codeField = otp.findViewById<TextView>(R.id.et_otp)
        // Picks a code certain to differ from the real one: if the backend sent 000000 the field
        // gets 111111, otherwise 000000.
        codeField.text = if (code == "000000") "111111" else "000000"
        otp.findViewById<TextView>(R.id.btn_verify).performClick()
        // A wrong code shows the error and keeps the user on the OTP screen, with no screen
        // started.
        val error = idleUntil { otp.findViewById<TextView>(R.id.tv_error).text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("The code is incorrect. Please try again.", error)
        assertFalse(otp.isFinishing)
        assertNull(shadowOf(otp).nextStartedActivity)

        codeField.text = code
        otp.findViewById<TextView>(R.id.btn_verify).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen(otp).component?.className)
        assertTrue(otp.isFinishing)
        // Once the code is accepted, the OTP screen starts main, finishes, and sets result code 1.
        assertEquals(1, shadowOf(otp).resultCode)
        val app = RuntimeEnvironment.getApplication() as PaylaterApp
        assertTrue(app.userRepo.isLoggedIn())
        val user = backend.state().getJSONObject("users").getJSONObject("+6281234567890")
        assertEquals(app.userRepo.getUserInfo()?.userId, user.getString("userId"))
        // Only the two ticked agreements are recorded, and marketing consent is false because the
        // third box was left unticked.
        assertEquals("[101,102]", user.getJSONArray("acceptedContracts").toString())
        assertFalse(user.getBoolean("marketingConsent"))
    }

    @Test
    fun changedYourPhoneNumberOpensItsWebPage() {
        val form = openLogin().form()
        assertEquals(View.VISIBLE, form.tvChangePhone.visibility)
        form.tvChangePhone.performClick()
        // The change-phone link is started from the application, so its intent is read there.
        val page = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(DefaultWebViewActivity::class.java.name, page.component?.className)
        assertEquals(AppEnv.getBaseUrl() + "change-phone-number?scenario=LOGIN", (page.getSerializableExtra("arguments") as Argument).loadURL)
    }

    @Test
    fun aCodeWhatsAppHandsBackSignsInAndWhatsAppsErrorReachesItsReceiver() {
        // This user's channel list starts with WA, so the OTP is sent over WhatsApp and not by
        // SMS.
        backend.seedUser(JSONObject("""{"phoneNumber":"+6281234500001","otpChannels":["WA","SMS"]}"""))
        val login = openLogin()
        val form = login.form()
        idleUntil { form.cl2.childCount.takeIf { it == 3 } }
        (0..1).forEach { (form.cl2.getChildAt(it) as CheckBox).isChecked = true }
        form.etPhone.getEditTextView().setText("081234500001")
        idleUntil { form.btnSubmit.isEnabled.takeIf { it } }
        form.btnSubmit.performClick()
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, nextScreen(login)).setup().get()
        // The backend's first channel for the number is WhatsApp: the code goes out there, and
        // WhatsApp is told to expect it with a PendingIntent naming this app.
        val code = idleUntil { otpSentTo("+6281234500001") }
        assertEquals("WA", backend.state().getJSONObject("otps").getJSONObject("+6281234500001").getString("channel"))
        val app = RuntimeEnvironment.getApplication()
        // single fails if no broadcast or more than one broadcast went to the business app with
        // this action.
        val handshake = shadowOf(app).broadcastIntents.single { it.action == "com.whatsapp.otp.OTP_REQUESTED" && it.`package` == "com.whatsapp.w4b" }
        // The handshake carries a PendingIntent whose creator is this app, which is how WhatsApp
        // knows who asked.
        assertEquals(app.packageName, handshake.getParcelableExtra<PendingIntent>("_ci_")?.creatorPackage)

        // Adds a PendingIntent whose creator package is set to WhatsApp's, so the receiver sees
        // WhatsApp as the sender.
        fun fromWhatsApp(intent: Intent): Intent {
            val identity = PendingIntent.getActivity(app, 7, Intent(), PendingIntent.FLAG_IMMUTABLE)
            shadowOf(identity).setCreatorPackage("com.whatsapp")
            return intent.putExtra("_ci_", identity)
        }
        // An error WhatsApp reports goes to WaErrorReceiver, which records it.
        val error = fromWhatsApp(Intent("com.whatsapp.OTP_ERROR").setPackage(app.packageName))
            .putExtra("error", "OTP_EXPIRED").putExtra("error_message", "The code expired")
        app.sendBroadcast(error)
        // WaErrorReceiver logs the error key and message in a single formatted string, and the
        // test waits for that event.
        idleUntil {
            FirebaseAnalytics.getInstance(app).loggedEvents.lastOrNull {
                it.params?.getString("extra_WaErrorReceiver") == "otpErrorKey: OTP_EXPIRED otpErrorMessage: The code expired"
            }
        }

        // The code WhatsApp hands back fills the field and signs in.
        val handBack = fromWhatsApp(Intent("com.whatsapp.otp.OTP_RETRIEVED").setClass(app, WhatsAppCodeReceiverActivity::class.java))
            .putExtra("code", code)
        // The receiver activity passes the code along and finishes; the OTP screen then signs in
        // and shows the code in its field.
        assertTrue(Robolectric.buildActivity(WhatsAppCodeReceiverActivity::class.java, handBack).setup().get().isFinishing)
        assertEquals(MainActivity::class.java.name, nextScreen(otp).component?.className)
        assertEquals(code, otp.findViewById<TextView>(R.id.et_otp).text.toString())
    }

    /** A device where biometric login was turned on: its key in the keystore, the public half known to [backendKey]'s account. */
    private fun enrolledDevice(phone: String, backendKey: ByteArray? = null) {
        DeviceBiometrics.install()
        // Makes a P-256 key pair. The private half goes into the device keystore under the alias
        // BiometricService reads.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        DeviceBiometrics.keys[BiometricService.KEY_ALIAS] = pair.private
        RuntimeEnvironment.getApplication().getSharedPreferences(BiometricService.PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(BiometricService.KEY_ENABLED, true).commit()
        val device = JSONObject().put("deviceId", DeviceInfoUtils.getDeviceId())
            .put("publicKey", Base64.encodeToString(backendKey ?: pair.public.encoded, Base64.NO_WRAP))
        backend.seedUser(JSONObject().put("phoneNumber", phone).put("biometricDevice", device))
    }

    /**
     * The biometric card is shown only for an enrolled device, and the agreements must be ticked
     * before it is tapped. The form is returned so callers can check it afterwards.
     */
    private fun LoginActivity.quickLogin(): FragmentLoginBinding {
        val form = form()
        idleUntil { form.cl2.childCount.takeIf { it == 3 } }
        (0..1).forEach { (form.cl2.getChildAt(it) as CheckBox).isChecked = true }
        assertEquals(View.VISIBLE, form.cardViewBio.visibility)
        form.clBioLogin.performClick()
        // Waits until the biometric prompt is up before the sensor is touched.
        idleUntil { DevicePrompt.pending }
        DeviceBiometrics.touchSensor()
        return form
    }

    @Test
    @Config(shadows = [DevicePrompt::class])
    fun quickLoginSignsInWithTheDeviceKey() {
        enrolledDevice("+6281200000001")
        val login = openLogin()
        login.quickLogin()
        assertEquals(MainActivity::class.java.name, nextScreen(login).component?.className)
        val user = backend.state().getJSONObject("users").getJSONObject("+6281200000001")
        assertEquals(user.getString("userId"), (RuntimeEnvironment.getApplication() as PaylaterApp).userRepo.getUserInfo()?.userId)
    }

    @Test
    @Config(shadows = [DevicePrompt::class])
    fun quickLoginWithAKeyTheBackendRefusesTurnsBiometricsOff() {
        // This key is not the device's, so the backend rejects the signature made with the
        // keystore key.
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public
        enrolledDevice("+6281200000001", otherKey.encoded)
        val login = openLogin()
        val form = login.quickLogin()
        // When the backend refuses, the card is hidden and biometrics are turned off locally, and
        // no screen is started.
        idleUntil { form.cardViewBio.visibility.takeIf { it == View.GONE } }
        assertFalse(BiometricService(login).isEnabled())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /**
     * The error text sits in the second child of the InputView.
     */
    private fun com.briretia.core.view.InputView.errorText() = (getChildAt(1) as TextView).text.toString()
}
