package com.briretia.paylater.moudle.kyc.ocr.iqa

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraService
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleActivity
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleTest
import com.briretia.paylater.moudle.kyc.ocr.OcrStepTest
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import androidx.lifecycle.ViewModelProvider
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrReviewOfflineFragment
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.widget.webview2.WebViewLayout
import flowengine.FlowEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import wendu.dsbridge.DWebView

/**
 * The OCR step with the IQA scanner (the flow's OCR module says iqaServiceEnable): the scanner
 * licence the backend refuses, and behind the check the scan of the card until a frame passes the
 * quality check, its upload, the analysis, the review's submit and the flow going on.
 */
@RunWith(RobolectricTestRunner::class)
class IqaCameraTest : OcrStepTest() {
    /**
     * The scanner stand-in accepts no licence; tests of what lies behind the check take it where an
     * accepted licence leaves it.
     */
    @Implements(OcrCameraService::class)
    class PassedLicenceCheck {
        @RealObject
        private lateinit var scanner: OcrCameraService

        @Implementation
        fun applyLicense(licence: String): String {
            OcrCameraService::class.java.getDeclaredField("licence").apply { isAccessible = true }.set(scanner, licence)
            return "SUCCESS"
        }
    }

    /** Signs in an account whose OCR step uses the IQA scanner, starts KYC and submits personal info: the OCR screen. */
    private fun openIqaStep(phone: String, account: JSONObject = JSONObject()): Pair<OcrModuleActivity, FlowEngine<FlowData>> =
        OcrModuleTest.openOcrStep(phone, opened, account.put("iqaServiceEnable", true)).let { (ocr, engine) -> ocr.get() to engine }

    /** A preview frame: a plain grey one, or a card with sharp stripes of print. */
    private fun frame(sharp: Boolean) = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply {
        setPixels(IntArray(320 * 200) { if (sharp && (it % 320) / 4 % 2 == 0) 0xFF202020.toInt() else 0xFF9A9A9A.toInt() }, 0, 320, 0, 0, 320, 200)
    }

    /** The scanner is licensed and scanning: a blank frame is passed over, a sharp card is captured and uploaded. */
    private fun scanFront(activity: OcrModuleActivity): OcrCameraWithIqaFragment {
        val camera = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as OcrCameraWithIqaFragment
        idleUntil { OcrCameraService.Device.isOpen.takeIf { it } }
        OcrCameraService.Device.deliver(frame(sharp = false))
        assertNull(ViewModelProvider(camera)[OcrModuleViewModel::class.java].getFrontFile().value)
        OcrCameraService.Device.deliver(frame(sharp = true))
        idleUntil { camera.view!!.findViewById<View>(R.id.cl_confirm).takeIf { it.visibility == View.VISIBLE } }
        return camera
    }

    /** The licence is refused: the scanner's popup; Retry asks again, Cancel leaves the step (it shows no landing page). */
    @Test
    fun aRefusedLicenceShowsThePopupWhoseButtonsRetryOrLeave() {
        val (activity, _) = openIqaStep("81300000073")
        val popup = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        val title = app.resources.getIdentifier("alertTitle", "id", app.packageName)
        assertEquals(app.getString(R.string.iqa_license_error_header), popup.findViewById<TextView>(title)!!.text.toString())
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val again = idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== popup } }
        assertFalse(OcrCameraService.Device.isOpen)
        assertNull(IqaLicenseCache.get())
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { activity.isFinishing.takeIf { it } }
    }

    @Config(shadows = [PassedLicenceCheck::class])
    @Test
    fun theScannedCardIsUploadedReadReviewedAndTheFlowGoesOn() {
        val (activity, engine) = openIqaStep("81300000071")
        val camera = scanFront(activity)
        val user = backend.state().getJSONObject("users").getJSONObject("+6281300000071")
        assertEquals(1, user.getJSONObject("uploads").length())

        camera.view!!.findViewById<View>(R.id.btn_next).performClick()
        val review = idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? OcrReviewOfflineFragment }
        assertEquals("3174012345670001", activity.getViewModel().getIcNumber())
        val webView = idleUntil { review.view?.findViewById<WebViewLayout>(R.id.web_view_layout)?.webView as? DWebView }

        assertEquals("SUCCESS", OcrModuleTest.submit(engine, "OCR").code)
        webView.dispatch("submitKYCModuleSuccess", """{"submitResult":"SUCCESS"}""")
        idleUntil { activity.isFinishing.takeIf { it } }
        assertOpened(app, "/liveness/KYCLivenessActivity")
    }

    @Config(shadows = [PassedLicenceCheck::class])
    @Test
    fun aRefusedAnalysisShowsItsMessageAndRetakeScansAgain() {
        val (activity, _) = openIqaStep("81300000072", JSONObject().put("ocrError", JSONObject().put("code", "OCR_SCAN_FAILED").put("message", "Photo is blurry")))
        val camera = scanFront(activity)
        camera.view!!.findViewById<View>(R.id.btn_next).performClick()
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("Photo is blurry", dialog.findViewById<TextView>(app.resources.getIdentifier("alertTitle", "id", app.packageName))!!.text.toString())

        // Retake clears the photo and the scanner captures the front again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { OcrCameraService.Device.isOpen.takeIf { it } }
        OcrCameraService.Device.deliver(frame(sharp = true))
        idleUntil { backend.state().getJSONObject("users").getJSONObject("+6281300000072").getJSONObject("uploads").takeIf { it.length() == 2 } }
    }
}
