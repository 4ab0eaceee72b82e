package com.briretia.biometrics

import ai.advance.liveness.lib.GuardianLivenessDetectionSDK
import ai.advance.liveness.lib.LivenessView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.biometrics.kyc.KYCLivenessActivity
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.openBackPoint
import com.briretia.paylater.moudle.main.signedInMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The KYC flow's liveness step (LIVENESS_CHECKING): the licence the backend refuses, and behind the
 * check the detection, its upload and the application submitted with that liveness id.
 */
@RunWith(RobolectricTestRunner::class)
class KycLivenessTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    @After
    fun faceBack() {
        LivenessView.faceInFront = true
        passLicenceCheck(false)
    }

    /**
     * Signs [phone] in with the liveness step left to do, starts the flow from Start and opens its
     * page; Start is tapped, or with [licensed] the page is put where a passed licence check leaves it.
     */
    private fun openPage(phone: String, licensed: Boolean = true): KYCLivenessActivity {
        val main = backend.signedInMain(phone, JSONObject().put("kycModules", JSONArray(listOf("LIVENESS_CHECKING"))))
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        openBackPoint(idleUntil { shadowOf(app).nextStartedActivity })
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(KYCLivenessActivity::class.java.name, opened.component?.className)
        val page = Robolectric.buildActivity(KYCLivenessActivity::class.java, opened).setup().get()
        ShadowToast.reset()
        if (!licensed) page.findViewById<View>(R.id.btn_start).performClick()
        else passLicenceCheck().also { page.livenessViewModel.license.value = "SUCCESS" }
        return page
    }

    private fun application(phone: String) = backend.state().getJSONObject("users").getJSONObject("+62$phone").getJSONObject("application")

    @Test
    fun theDetectionIsUploadedAndTheApplicationSubmittedForReview() {
        val page = openPage("81300000601")
        idleUntil { ShadowToast.showedToast("Your information has been submitted.").takeIf { it } }
        val application = application("81300000601")
        assertEquals("AUDITING", application.getString("status"))
        val upload = backend.state().getJSONObject("liveness").getJSONObject(application.getString("livenessId"))
        assertEquals("KYC", upload.getString("type"))
        assertTrue(page.isFinishing)
    }

    /** A failed detection offers a new one and submits nothing. */
    @Test
    fun aFailedDetectionOffersANewOne() {
        LivenessView.faceInFront = false
        openPage("81300000602")
        val popup = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("No face was detected", popup.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertEquals("UN_APPLIED", application("81300000602").getString("status"))
    }

    /** Start: the licence is refused with the backend's message; a liveness id the user did not upload is refused. */
    @Test
    fun aRefusedLicenceAndAForeignLivenessIdStop() {
        val page = openPage("81300000603", licensed = false)
        idleUntil { ShadowToast.showedToast(LICENCE_REFUSED).takeIf { it } }
        assertEquals(View.GONE, page.findViewById<View>(R.id.include_liveness_content).visibility)
        val submit = ApplicationInfo(livenessId = "other", submitModules = listOf(SubmitCreditApplicationModule("LIVENESS_CHECKING")))
        val refused = runCatching { runBlocking { ProcessCreditApplicationRepo(app.apiFactory).newKycSubmit(submit).first() } }
        assertEquals("Please complete the face verification first", refused.exceptionOrNull()?.message)
    }

    companion object {
        /** The backend stand-in's answer to every licence request. */
        const val LICENCE_REFUSED = "Face and ID verification is not available right now."

        /**
         * The liveness SDK stand-in passes no licence check; tests of what lies behind the check put
         * it in the state a passed check leaves (a checked licence), and take it out again.
         */
        fun passLicenceCheck(passed: Boolean = true) = GuardianLivenessDetectionSDK::class.java.getDeclaredField("license")
            .apply { isAccessible = true }.set(null, "checked".takeIf { passed })
    }
}
