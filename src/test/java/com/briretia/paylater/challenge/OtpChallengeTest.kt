/*
 * Tests the OTP step that a sign-in verification can require, and the proof-of-work helper.
 * openOtpStep signs in on the OTP screen with the code from the backend's otps map, expects that
 * screen to start ChallengeOTPActivity for a result, and builds that page. The page sends its own
 * code at once, and the backend records it under ivs_otps. enter and error type into and read the
 * page's code field, and wrong picks a code different from the one sent. Results are handed back
 * to the sign-in screen by hand, because Robolectric does not deliver them.
 */
package com.briretia.paylater.challenge

import android.app.Activity
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.commonbiz.mvvm.base.PROCESS_REQUEST_CODE
import com.briretia.core.utils.computePowNonce
import com.briretia.core.view.InputView
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.challenge.otp.ChallengeOTPActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.whatsapp.WhatsAppCodeReceiverActivity
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class OtpChallengeTest : BackendTest() {
    /**
     * Seeds an account from a JSON string; loginChallenges lists what its sign-in asks for, and
     * otpChannels the channels it offers.
     */
    private fun seed(account: String) = backend.seedUser(JSONObject(account))

    /**
     * The step's own code, kept apart from the sign-in codes in otps; null until one has been
     * sent.
     */
    private fun sentCode(phone: String): JSONObject? = backend.state().getJSONObject("ivs_otps").optJSONObject(phone)

    /** Signs in with the sign-in OTP; the verification the backend asks for opens its OTP page. */
    private fun openOtpStep(phone: String): Triple<OTPVerifyActivity, Intent, ChallengeOTPActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPVerifyActivity::class.java)
            .putExtra("phone_number", phone.removePrefix("+62"))
        val signIn = Robolectric.buildActivity(OTPVerifyActivity::class.java, intent).setup().get()
        val code = idleUntil { backend.state().getJSONObject("otps").optJSONObject(phone)?.getString("code") }
        signIn.findViewById<TextView>(R.id.et_otp).text = code
        signIn.findViewById<TextView>(R.id.btn_verify).performClick()
        val step = idleUntil { shadowOf(signIn).nextStartedActivityForResult }
        assertEquals(ChallengeOTPActivity::class.java.name, step.intent.component?.className)
        assertEquals(PROCESS_REQUEST_CODE, step.requestCode)
        // The same start is also in the plain started list; taking it out here lets the later
        // check find the main screen first.
        shadowOf(signIn).nextStartedActivity
        val page = Robolectric.buildActivity(ChallengeOTPActivity::class.java, step.intent).setup().get()
        // The code went out as soon as the page opened: the countdown to a new one runs.
        idleUntil { page.findViewById<TextView>(R.id.tv_countdown).takeIf { it.isShown } }
        return Triple(signIn, step.intent, page)
    }

    private fun ChallengeOTPActivity.enter(code: String) {
        findViewById<InputView>(R.id.et_otp).getEditTextView().setText(code)
        findViewById<TextView>(R.id.btn_verify).performClick()
    }

    /**
     * The field's error text is its second child.
     */
    private fun ChallengeOTPActivity.error() = (findViewById<InputView>(R.id.et_otp).getChildAt(1) as TextView).text.toString()

    /**
     * A sent 000000 gives 111111, and any other code gives 000000, so the entered code always
     * differs from the sent one.
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"

    @Test
    fun signInPassesItsOtpStepWithTheCodeSentAtOnce() {
        val phone = "+6281200000001"
        seed("""{"phoneNumber": "$phone", "loginChallenges": ["OTP"]}""")
        val (signIn, stepIntent, page) = openOtpStep(phone)
        // The code goes out by the step's default channel as soon as the page opens.
        val sent = idleUntil { sentCode(phone) }
        // The account seeds no otpChannels, and the code goes out by SMS, which the page's
        // description states.
        assertEquals("SMS", sent.getString("channel"))
        assertEquals("We sent a code by SMS", page.findViewById<TextView>(R.id.tv_desc).text.toString())

        page.enter(wrong(sent.getString("code")))
        // One wrong code leaves 2 attempts and keeps the page open.
        assertEquals("The code is incorrect. 2 attempts left.", idleUntil { page.error().takeIf { it.isNotEmpty() } })
        assertFalse(page.isFinishing)

        page.enter(sent.getString("code"))
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // Returning the page's RESULT_OK to the sign-in completes it: the main screen opens and
        // the user is stored as logged in.
        shadowOf(signIn).receiveResult(stepIntent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertEquals(MainActivity::class.java.name, idleUntil { shadowOf(signIn).nextStartedActivity }.component?.className)
        assertTrue((RuntimeEnvironment.getApplication() as PaylaterApp).userRepo.isLoggedIn())
    }

    @Test
    fun threeWrongCodesEndTheVerification() {
        val phone = "+6281200000002"
        seed("""{"phoneNumber": "$phone", "loginChallenges": ["OTP"]}""")
        val page = openOtpStep(phone).third
        val wrongCode = wrong(idleUntil { sentCode(phone) }.getString("code"))
        // repeat counts from 0, so the errors waited for are "2 attempts left" and then "1
        // attempts left".
        repeat(2) { attempt ->
            page.enter(wrongCode)
            idleUntil<String> { page.error().takeIf { it.contains("${2 - attempt} attempts left") } }
        }
        // The third wrong code brings up the dialog; pressing its button closes the page with
        // RESULT_CANCELED.
        page.enter(wrongCode)
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("Too many wrong answers. Please try again later.", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).resultCode)
    }

    @Test
    fun aCodeWhatsAppHandsBackPassesTheStep() {
        val phone = "+6281200000003"
        seed("""{"phoneNumber": "$phone", "loginChallenges": ["OTP"], "otpChannels": ["WA", "SMS"]}""")
        val page = openOtpStep(phone).third
        val sent = idleUntil { sentCode(phone) }
        // With WA listed first in otpChannels, the code goes out by WhatsApp.
        assertEquals("WA", sent.getString("channel"))
        // WhatsApp was told to expect the code, with a PendingIntent naming this app.
        val app = RuntimeEnvironment.getApplication()
        // The OTP_REQUESTED broadcast to com.whatsapp carries, under _ci_, a PendingIntent whose
        // creator is this app.
        val handshake = shadowOf(app).broadcastIntents.single { it.action == "com.whatsapp.otp.OTP_REQUESTED" && it.`package` == "com.whatsapp" }
        assertEquals(app.packageName, (handshake.getParcelableExtra<PendingIntent>("_ci_"))?.creatorPackage)

        // Delivers the sent code to the receiver activity the way WhatsApp would, with a
        // PendingIntent from the given creator; the activity finishes at once either way.
        fun handBack(creator: String, requestCode: Int) {
            // Different request codes keep the two PendingIntents apart, so each one keeps its own
            // creator package.
            val identity = PendingIntent.getActivity(app, requestCode, Intent(), PendingIntent.FLAG_IMMUTABLE)
            shadowOf(identity).setCreatorPackage(creator)
            val intent = Intent("com.whatsapp.otp.OTP_RETRIEVED").setClass(app, WhatsAppCodeReceiverActivity::class.java)
                .putExtra("code", sent.getString("code")).putExtra("_ci_", identity)
            assertTrue(Robolectric.buildActivity(WhatsAppCodeReceiverActivity::class.java, intent).setup().get().isFinishing)
        }
        // Another app posing as WhatsApp is not listened to.
        handBack(app.packageName, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The code field is still empty, so a code whose PendingIntent this app created was
        // ignored.
        assertEquals("", page.findViewById<InputView>(R.id.et_otp).getEditTextView().text.toString())

        // The same code with com.whatsapp as creator is accepted, and the step finishes with
        // RESULT_OK.
        handBack("com.whatsapp", 2)
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    @Test
    fun proofOfWorkIsTheSmallestNonceWhoseHashStartsWithTheZeros() = runBlocking {
        // Lowercase hex SHA-256 of the token followed by the nonce's decimal digits, for example
        // stage-token42.
        fun hash(nonce: Long) = MessageDigest.getInstance("SHA-256").digest("stage-token$nonce".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Asks for 3 leading hex zeros; the checks below show that the nonce meets this and that
        // no smaller nonce does.
        val nonce = computePowNonce("stage-token", 3)
        assertTrue(hash(nonce).startsWith("000"))
        assertTrue((0 until nonce).none { hash(it).startsWith("000") })
        // A SHA-256 hex digest has only 64 characters, so 65 zeros cannot be met and the call
        // gives -1.
        assertEquals(-1L, computePowNonce("stage-token", 65))
    }

    @Test
    fun aVerificationWhoseFirstStepTheAppCannotOpenLeavesTheSignInOpen() {
        val phone = "+6281200000004"
        // The only challenge asked for is IVS_EMAIL, a first step this sign-in cannot open.
        seed("""{"phoneNumber": "$phone", "loginChallenges": ["IVS_EMAIL"]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), OTPVerifyActivity::class.java)
            .putExtra("phone_number", phone.removePrefix("+62"))
        val signIn = Robolectric.buildActivity(OTPVerifyActivity::class.java, intent).setup().get()
        signIn.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject(phone)?.getString("code") }
        signIn.findViewById<TextView>(R.id.btn_verify).performClick()
        // The backend asked for the verification; the sign-in's loading ends with its answer.
        idleUntil { backend.state().getJSONObject("ivs_stages").length().takeIf { it > 0 } }
        idleUntil { ShadowDialog.getLatestDialog()?.takeIf { !it.isShowing } }
        // The sign-in screen stays open and starts nothing for a result.
        assertFalse(signIn.isFinishing)
        assertNull(shadowOf(signIn).nextStartedActivityForResult)
    }
}
