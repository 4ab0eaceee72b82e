/*
 * Tests the ID number and date of birth check that a sign-in can ask for. openIdentityPage seeds a
 * user whose sign-in requires IVS_IC_DOB, and signs in on the OTP screen with the code the backend
 * recorded. It then builds the identity page from the request the OTP screen started, and answer
 * fills the form and submits it. One test has a wrong ID refused and the right one accepted,
 * reaching the main screen. The other shows that the third wrong answer ends the check with a
 * dialog instead of a toast.
 */
package com.briretia.paylater.challenge

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import databinding.ActivityChallengeIdentityBinding
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class IdentityChallengeTest : BackendTest() {
    /**
     * A getter, so it is read on each use and gives the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /** A user whose sign-in asks for the ID number and date of birth. */
    private fun seedUser(phone: String) = backend.seedUser(
        JSONObject().put("phoneNumber", phone).put("icNumber", IC).put("dob", "15/08/1990").put("loginChallenges", JSONArray(listOf("IVS_IC_DOB")))
    )

    /** Signs in with the OTP the stand-in sent; the verification's identity page opens for a result. */
    private fun openIdentityPage(number: String): Triple<OTPVerifyActivity, Intent, ChallengeIdentityActivity> {
        seedUser("+62$number")
        val intent = Intent(app, OTPVerifyActivity::class.java)
            .putExtra("phone_number", number).putExtra("otp_Channel", OTPChannel("SMS"))
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, intent).setup().get()
        // The sign-in code is read from the backend's otps map under the +62 form of the number,
        // once it has been sent.
        val code = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$number")?.getString("code") }
        otp.findViewById<TextView>(R.id.et_otp).text = code
        otp.findViewById<TextView>(R.id.btn_verify).performClick()
        val started = idleUntil { shadowOf(otp).nextStartedActivityForResult }
        assertEquals(ChallengeIdentityActivity::class.java.name, started.intent.component?.className)
        // Emptying the started list means a later nextStartedActivity on the OTP screen returns
        // only screens started after this point.
        shadowOf(otp).clearNextStartedActivities()
        val page = Robolectric.buildActivity(ChallengeIdentityActivity::class.java, started.intent).setup().get()
        return Triple(otp, started.intent, page)
    }

    private fun ChallengeIdentityActivity.form() = ActivityChallengeIdentityBinding(window.decorView)

    private fun ChallengeIdentityActivity.answer(ic: String, dob: String? = null) {
        val binding = form()
        binding.identityNumber.getEditTextView().setText(ic)
        dob?.let { binding.identityDob.getEditTextView().setText(it) }
        // Advancing one second lets whatever the form schedules on text changes run before the
        // button's state is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(binding.btnVerify.isEnabled)
        binding.btnVerify.performClick()
    }


    @Test
    fun wrongAnswerIsRefusedAndTheRightOneSignsIn() {
        val (otp, pageIntent, page) = openIdentityPage("81200000001")
        val binding = page.form()
        // With nothing entered, the verify button starts disabled.
        assertFalse(binding.btnVerify.isEnabled)
        // The date comes from the picker.
        binding.identityDob.getEditTextView().performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from 0, so 7 is August and the field shows 15/08/1990, the
        // seeded date of birth.
        picker.updateDate(1990, 7, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("15/08/1990", binding.identityDob.text)

        // An ID number other than IC, with the picked date, is refused with a toast and the page
        // stays open.
        page.answer("3171234567890009")
        idleUntil { ShadowToast.showedToast("The ID number or date of birth does not match.").takeIf { it } }
        assertFalse(page.isFinishing)

        page.answer(IC)
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // Passes the page's result back to the OTP screen, which then completes the sign-in and
        // opens the main screen.
        shadowOf(otp).receiveResult(pageIntent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        assertEquals(MainActivity::class.java.name, idleUntil { shadowOf(otp).nextStartedActivity }.component?.className)
        assertTrue(app.userRepo.isLoggedIn())
    }

    @Test
    fun threeWrongAnswersEndTheVerification() {
        val (_, _, page) = openIdentityPage("81200000002")
        // Each of the first two wrong answers adds one toast, so the count reaches 1 and then 2.
        for (attempt in 1..2) {
            page.answer("3171234567890009", "01/01/1990")
            idleUntil { ShadowToast.shownToastCount().takeIf { it == attempt } }
        }
        // The third wrong answer shows a dialog instead; the page stays open until the dialog's
        // button is pressed, then finishes without RESULT_OK.
        page.answer("3171234567890009")
        val popup = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("Too many wrong answers. Please try again later.", popup.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertFalse(page.isFinishing)
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { page.isFinishing.takeIf { it } }
        assertNotEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    private companion object {
        /**
         * The ID number seeded for every user in these tests and given as the right answer.
         */
        private const val IC = "3171234567890001"
    }
}
