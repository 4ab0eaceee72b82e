/*
 * Exercises the passcode pages against the test backend. It covers creating a passcode after an
 * OTP sign-in, signing in with it, replacing a forgotten passcode through a code check, signing in
 * where no user id is cached, and a sign-in where the backend asks for both the secure passcode
 * and the payment passcode. Each step builds the next activity from the intent the previous one
 * started, with open checking its class first, and waits with idleUntil because backend answers
 * arrive asynchronously. The backend's state is read back to check what it stored, such as the
 * passcode hash, and the app's user info is checked for the signed-in user id.
 */
package com.briretia.paylater.moudle.passcode

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeActivity
import com.briretia.core.view.InputView
import com.briretia.paylater.challenge.otp.ChallengeOTPActivity
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.login.ui.LoginActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import databinding.FragmentLoginBinding
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasscodeTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /**
     * Waits for the next intent started from that activity; each call consumes it, so the same
     * intent cannot be read twice.
     */
    private fun nextScreen(from: Activity): Intent = idleUntil { shadowOf(from).nextStartedActivity }

    /**
     * Asserts that the intent targets T before building it, so a wrong screen fails with a
     * class-name mismatch rather than a later cast error.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T {
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Users are keyed by the full phone number including its +62 prefix.
     */
    private fun user(phone: String): JSONObject = backend.state().getJSONObject("users").getJSONObject(phone)

    /** The OTP page as the sign-in opens it for [phone] (typed without its country code), with the right code sent. */
    private fun otpSignIn(phone: String): OTPVerifyActivity {
        // The page is given the phone number without +62, while the sent code is looked up under
        // the prefixed number.
        val otp = Robolectric.buildActivity(
            OTPVerifyActivity::class.java,
            Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone),
        ).setup().get()
        val code = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<TextView>(R.id.et_otp).text = code
        otp.findViewById<View>(R.id.btn_verify).performClick()
        return otp
    }

    /** Types [passcode] into the passcode field; the toasts shown before are forgotten. */
    private fun Activity.type(passcode: String, field: Int = R.id.password_view) {
        // On the re-type and verify pages, setting the text is enough to submit; the create page
        // still needs bt_confirm to be pressed.
        ShadowToast.reset()
        findViewById<TextView>(field).text = passcode
    }

    /** Waits until the toast [text] has been shown. */
    private fun toastShown(text: String) = idleUntil { ShadowToast.showedToast(text).takeIf { it } }

    @Test
    fun aPasscodeCreatedAfterAnOtpSignInSignsTheUserInNextTimeAndCanBeReplacedWhenForgotten() {
        assertEquals(MainActivity::class.java.name, nextScreen(otpSignIn("81234567801")).component?.className)
        // The user id is read once after the OTP sign-in; the passcode sign-in at the end must
        // give back this same id.
        val userId = app.userRepo.getUserInfo()!!.userId

        // Create, then a re-type that differs: refused, and the re-type page closes.
        val create = open<PasscodeNewActivity>(
            Intent(app, PasscodeNewActivity::class.java)
                .putExtra("password_type", "secure_password_create")
                .putExtra("user_id", userId),
        )
        // Each call types into the same create page, so the second call starts from the page the
        // mismatch left open.
        fun retypeAfter(passcode: String): PasscodeNewActivity {
            create.type(passcode)
            idleUntil { create.findViewById<View>(R.id.bt_confirm).takeIf { it.isEnabled } }.performClick()
            val next = nextScreen(create)
            assertEquals("secure_password_re_type", next.getStringExtra("password_type"))
            return open(next)
        }
        // First pass: 123456 followed by 654321 differ, so the re-type page closes and no passcode
        // reaches the backend.
        val mismatch = retypeAfter("123456")
        mismatch.type("654321")
        idleUntil { mismatch.isFinishing.takeIf { it } }
        toastShown("The passcodes do not match. Please create it again.")
        assertFalse(user("+6281234567801").has("passcode"))

        // A moment later (Next ignores a second tap within half a second), the same passcode
        // twice: the backend keeps its hash and the user goes on to main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second pass runs after the one-second idle above, so it is past the double-tap guard
        // on Next.
        val match = retypeAfter("123456")
        match.type("123456")
        assertEquals(MainActivity::class.java.name, nextScreen(match).component?.className)
        // The backend keeps 64 upper-case hex characters, not the typed digits.
        assertTrue(Regex("[0-9A-F]{64}").matches(user("+6281234567801").getString("passcode")))

        // Next sign-in: the number now signs in with the passcode.
        val guide = Robolectric.buildActivity(NewHomeGuideActivity::class.java).setup().get()
        // A fresh guide screen starts the same sign-in path that a new launch would take.
        guide.findViewById<View>(R.id.guide_start).performClick()
        val login = open<LoginActivity>(nextScreen(guide))
        val form = idleUntil { login.supportFragmentManager.fragments.firstOrNull()?.view?.let { FragmentLoginBinding(it) } }
        // Waits for cl2's three children; the first two are cast to CheckBox and ticked before the
        // number is typed.
        idleUntil { form.cl2.childCount.takeIf { it == 3 } }
        (0..1).forEach { (form.cl2.getChildAt(it) as CheckBox).isChecked = true }
        // The number is typed with a leading 0 and still leads to the verify page for the account
        // stored as +6281234567801.
        form.etPhone.getEditTextView().setText("081234567801")
        idleUntil { form.btnSubmit.takeIf { it.isEnabled } }.performClick()
        val signInIntent = nextScreen(login)
        assertEquals("secure_password_verify", signInIntent.getStringExtra("password_type"))
        val signIn = open<PasscodeNewActivity>(signInIntent)

        // A wrong passcode keeps the page open and clears the field for another try.
        signIn.type("111111")
        toastShown("The passcode is incorrect. Please try again.")
        idleUntil { signIn.findViewById<TextView>(R.id.password_view).text.takeIf { it.isEmpty() } }
        assertFalse(signIn.isFinishing)

        // Forgot passcode: the backend's verification (a code), then a new passcode in its place.
        signIn.findViewById<View>(R.id.forgot_passcode_view).performClick()
        val otpPage = open<ChallengeOTPActivity>(nextScreen(signIn))
        // The code is in once the page has its answer (the resend countdown runs).
        idleUntil { otpPage.findViewById<TextView>(R.id.tv_countdown).takeIf { it.isShown } }
        // Codes for the forgot-passcode check are kept under ivs_otps, separate from the sign-in
        // otps.
        val code = backend.state().getJSONObject("ivs_otps").getJSONObject("+6281234567801").getString("code")
        otpPage.findViewById<InputView>(R.id.et_otp).getEditTextView().setText(code)
        otpPage.findViewById<View>(R.id.btn_verify).performClick()
        // The re-create page is started from signIn, not from the code page, once the code passes.
        val recreate = open<PasscodeNewActivity>(nextScreen(signIn))
        assertEquals("secure_password_forget", recreate.intent.getStringExtra("password_from"))
        recreate.type("246802")
        idleUntil { recreate.findViewById<View>(R.id.bt_confirm).takeIf { it.isEnabled } }.performClick()
        val retype = open<PasscodeNewActivity>(nextScreen(recreate))
        retype.type("246802")
        idleUntil { retype.isFinishing.takeIf { it } }
        // The re-type page finishes with result code 102 instead of going to main, and signIn is
        // the page used next.
        assertEquals(102, shadowOf(retype).resultCode)

        signIn.type("246802")
        assertEquals(MainActivity::class.java.name, nextScreen(signIn).component?.className)
        assertTrue(signIn.isFinishing)
        // Signing in finishes the verify page with result code 1 and keeps the user id from the
        // first OTP sign-in.
        assertEquals(1, shadowOf(signIn).resultCode)
        assertEquals(userId, app.userRepo.getUserInfo()?.userId)
    }

    @Test
    fun aPasscodeSignsInOnADeviceThatNeverSignedIn() {
        // No user id is cached here, so the app hashes the passcode with its own key.
        backend.seedUser(JSONObject("""{"phoneNumber": "+6281234567803", "passcode": "135790"}"""))
        // Only the phone number without +62 is passed; unlike the create intent, there is no
        // user_id extra.
        val signIn = open<PasscodeNewActivity>(
            Intent(app, PasscodeNewActivity::class.java)
                .putExtra("password_type", "secure_password_verify").putExtra("phone_number", "81234567803"),
        )
        signIn.type("135790")
        assertEquals(MainActivity::class.java.name, nextScreen(signIn).component?.className)
        // The cached user id after sign-in is the one the backend assigned when the user was
        // seeded.
        assertEquals(user("+6281234567803").getString("userId"), app.userRepo.getUserInfo()?.userId)
    }

    @Test
    fun theSignInVerificationAsksForTheSecureThenThePaymentPasscode() {
        // loginChallenges make the backend ask, after the OTP, first for the secure passcode and
        // then for the payment passcode bottom sheet.
        backend.seedUser(
            JSONObject("""{"phoneNumber": "+6281234567802", "passcode": "135790", "paymentPasscode": "246810",
               "loginChallenges": ["IVS_SECURE_PASSCODE", "IVS_PAYMENT_PASSWORD_BOTTOM_SHEET"]}"""),
        )
        val otp = otpSignIn("81234567802")
        val firstStep = nextScreen(otp)
        val secure = open<PasscodeNewActivity>(firstStep)
        assertEquals("Verify with your secure passcode", secure.findViewById<TextView>(R.id.challenge_title).text.toString())

        secure.type("000000")
        // One failed try leaves the message showing 2 attempts left.
        toastShown("The passcode is incorrect. 2 attempts left.")
        idleUntil { secure.findViewById<TextView>(R.id.password_view).text.takeIf { it.isEmpty() } }
        secure.type("135790")
        val payment = open<ChallengePaymentPasscodeActivity>(nextScreen(secure))
        // The secure page closes as it starts the payment step.
        assertTrue(secure.isFinishing)

        // The payment page's input is R.id.passcode, and its error appears in tv_error rather than
        // in a toast.
        payment.type("000000", R.id.passcode)
        val error = payment.findViewById<TextView>(R.id.tv_error)
        assertEquals("The payment passcode is incorrect. 2 attempts left.", idleUntil { error.text.toString().takeIf { error.visibility == View.VISIBLE } })
        payment.type("246810", R.id.passcode)
        idleUntil { payment.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)

        // The verification's result reaches the OTP page, whose sign-in is then done.
        shadowOf(otp).receiveResult(firstStep, Activity.RESULT_OK, shadowOf(payment).resultIntent)
        assertEquals(MainActivity::class.java.name, nextScreen(otp).component?.className)
        assertTrue(app.userRepo.isLoggedIn())
    }
}
