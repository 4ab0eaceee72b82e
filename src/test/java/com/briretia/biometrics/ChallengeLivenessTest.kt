/*
 * Tests the face step of sign-in, asked for when the seeded user's login challenges include
 * IVS_FACE_RECOGNITION. openFacePage seeds the user, types the SMS code the backend recorded into
 * OTPVerifyActivity, catches the ChallengeLivenessActivity it starts for a result and builds that
 * page, then waits for the refused-licence toast; when licensed it marks the SDK licence as
 * checked and sets the view model to a SUCCESS outcome. faceBack restores the face flag and the
 * licence after each test because both belong to classes, not pages, and would carry into the next
 * test. The tests cover a refused licence, a matching face that signs in, and a missing or unknown
 * face.
 */
package com.briretia.biometrics

import ai.advance.liveness.lib.LivenessView
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.briretia.biometrics.KycLivenessTest.Companion.LICENCE_REFUSED
import com.briretia.biometrics.KycLivenessTest.Companion.passLicenceCheck
import com.briretia.biometrics.challenge.ChallengeLivenessActivity
import com.briretia.biometrics.challenge.ChallengeViewModel
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The face step of a sign-in verification (IVS_FACE_RECOGNITION). */
@RunWith(RobolectricTestRunner::class)
class ChallengeLivenessTest : BackendTest() {
    /**
     * A getter, read on each use, so it is the application Robolectric set up for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @After
    fun faceBack() {
        // Face in front and no stored licence (passLicenceCheck(false) stores null) is the state
        // each test starts from.
        LivenessView.faceInFront = true
        passLicenceCheck(false)
    }

    /**
     * Signs in with the OTP the stand-in sent; the verification's face page opens for a result and
     * its licence is refused; with [licensed] the page is then put where a passed check leaves it.
     */
    private fun openFacePage(number: String, faceEnrolled: Boolean, licensed: Boolean = true): Triple<OTPVerifyActivity, Intent, ChallengeLivenessActivity> {
        // Numbers are stored under the +62 prefix, the key the OTP lookup below uses too.
        backend.seedUser(JSONObject().put("phoneNumber", "+62$number").put("faceEnrolled", faceEnrolled)
            .put("loginChallenges", JSONArray(listOf("IVS_FACE_RECOGNITION"))))
        val intent = Intent(app, OTPVerifyActivity::class.java)
            .putExtra("phone_number", number).putExtra("otp_Channel", OTPChannel("SMS"))
        // setup() takes the activity through create, start and resume before its views are
        // touched.
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, intent).setup().get()
        otp.findViewById<TextView>(R.id.et_otp).text =
            idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$number")?.getString("code") }
        otp.findViewById<TextView>(R.id.btn_verify).performClick()
        // The face page is started for a result; its intent is kept so the sign-in test can hand
        // the result back with receiveResult.
        val started = idleUntil { shadowOf(otp).nextStartedActivityForResult }
        assertEquals(ChallengeLivenessActivity::class.java.name, started.intent.component?.className)
        // Emptied so the sign-in test's later read of started activities sees only what follows
        // the face page's result.
        shadowOf(otp).clearNextStartedActivities()
        // Robolectric launches no started activity, so the page is built from the captured intent.
        val page = Robolectric.buildActivity(ChallengeLivenessActivity::class.java, started.intent).setup().get()
        // The backend refuses every licence request, so this toast shows on both paths; waiting
        // for it means the refusal is handled before the licence state is changed below.
        idleUntil { ShadowToast.showedToast(LICENCE_REFUSED).takeIf { it } }
        if (licensed) {
            // Stores a checked licence, then forces the state a passed check leaves; uiState is
            // cast to MutableLiveData to set it.
            passLicenceCheck()
            (ViewModelProvider(page)[ChallengeViewModel::class.java].uiState as MutableLiveData).value =
                ChallengeViewModel.ChallengeUiState(statusResult = ChallengeViewModel.Outcome("SUCCESS"))
        }
        // The OTP page and the face page's intent are returned as well, because the sign-in test
        // feeds the result back to the OTP page.
        return Triple(otp, started.intent, page)
    }

    /** The step's licence is refused: the backend's message shows, no detection starts and the step stays. */
    @Test
    fun aRefusedLicenceStopsTheStep() {
        val (_, _, page) = openFacePage("81200000503", faceEnrolled = true, licensed = false)
        // The detection view never came up.
        assertEquals(View.GONE, page.findViewById<View>(R.id.include_liveness_content).visibility)
        assertFalse(page.isFinishing)
        // No sign-in happened, as the step did not pass.
        assertFalse(app.userRepo.isLoggedIn())
    }

    @Test
    fun aMatchingFacePassesTheStepAndSignsIn() {
        val (otp, pageIntent, page) = openFacePage("81200000501", faceEnrolled = true)
        // The page finishes itself once detection and the face check succeed.
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(app.getString(R.string.identity_verified), ShadowToast.getTextOfLatestToast())
        // The OTP page reads this code when the result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The detection's upload is kept by the stand-in, and used up by the check.
        val uploads = backend.state().getJSONObject("liveness")
        // The first key of the uploads, the single upload this test makes.
        val upload = uploads.getJSONObject(uploads.keys().next())
        // Type and used flag compared as one pair, so a failure shows both.
        assertEquals("IVS" to true, upload.getString("type") to upload.getBoolean("used"))

        // Robolectric delivers no activity result by itself; this passes the face page's code and
        // data to the OTP page.
        shadowOf(otp).receiveResult(pageIntent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // With the step passed, the OTP page opens the main screen and the user is signed in.
        assertEquals(MainActivity::class.java.name, idleUntil { shadowOf(otp).nextStartedActivity }.component?.className)
        assertTrue(app.userRepo.isLoggedIn())
    }

    /** No face before the camera, then a face the account does not know: each offers a new detection. */
    @Test
    fun aMissingOrForeignFaceIsRefused() {
        // Set before the page opens, so the first detection sees no face.
        LivenessView.faceInFront = false
        val (_, _, page) = openFacePage("81200000502", faceEnrolled = false)
        // The failure shows as an AlertDialog; the cast gives null until one is showing.
        val missing = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("No face was detected", missing.findViewById<TextView>(android.R.id.message)?.text.toString())

        LivenessView.faceInFront = true
        // A face is back before the retry; the user was seeded with faceEnrolled false, and the
        // check answers that it does not match.
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // missing may stay the latest dialog until the new one shows, so it is skipped by
        // identity.
        val foreign = idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== missing } }
        assertEquals("The face does not match this account.", foreign.findViewById<TextView>(android.R.id.message)?.text.toString())
        // Neither failure closes the page or signs in.
        assertFalse(page.isFinishing)
        assertFalse(app.userRepo.isLoggedIn())
    }
}
