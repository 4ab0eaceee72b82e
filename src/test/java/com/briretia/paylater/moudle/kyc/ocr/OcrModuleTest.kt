package com.briretia.paylater.moudle.kyc.ocr

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraStyleTwoFragment
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrReviewOfflineFragment
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.widget.webview2.WebViewLayout
import flowengine.FlowEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import wendu.dsbridge.DWebView

/**
 * The KYC flow's OCR step (/path/OcrModuleActivity): home → Start → the flow reaches OCR, the
 * camera takes the ID photo, it is uploaded and read by the analysis, the review page submits and
 * the flow goes on.
 */
@RunWith(RobolectricTestRunner::class)
class OcrModuleTest : OcrStepTest() {
    /** Taps the camera's shutter until the front photo is saved (the first tries find no face); the taps it took. */
    private fun takeFront(camera: OcrCameraStyleTwoFragment): Int {
        val photos = ViewModelProvider(camera)[OcrModuleViewModel::class.java]
        for (taps in 1..4) {
            camera.view!!.findViewById<View>(R.id.btn_take_photo).performClick()
            if (runCatching { idleUntil(2_000) { photos.getFrontFile().value } }.isSuccess) return taps
        }
        throw AssertionError("no photo taken")
    }

    @Test
    fun theCameraPhotoIsUploadedReadReviewedAndTheFlowGoesOn() {
        val (controller, engine) = openOcrStep("81300000061", opened)
        val activity = controller.get()
        val camera = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as OcrCameraStyleTwoFragment

        // Face detection refuses the plain stand-in photo twice, then accepts it.
        assertEquals(3, takeFront(camera))
        idleUntil { camera.view!!.findViewById<View>(R.id.cl_confirm).takeIf { it.visibility == View.VISIBLE } }
        val uploads = backend.state().getJSONObject("users").getJSONObject("+6281300000061").getJSONObject("uploads")
        assertEquals(1, uploads.length())

        // Next: the analysis reads the photo, and the review page opens with the step's web page.
        camera.view!!.findViewById<View>(R.id.btn_next).performClick()
        val review = idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? OcrReviewOfflineFragment }
        assertEquals("3174012345670001", activity.getViewModel().getIcNumber())
        val webView = idleUntil { review.view?.findViewById<WebViewLayout>(R.id.web_view_layout)?.webView as? DWebView }
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("moduleType=OCR"))

        // The page submits the step; the flow opens its next page and this one closes.
        assertEquals("SUCCESS", submit(engine, "OCR").code)
        webView.dispatch("submitKYCModuleSuccess", """{"submitResult":"SUCCESS"}""")
        idleUntil { activity.isFinishing.takeIf { it } }
        assertOpened(app, "/liveness/KYCLivenessActivity")
    }

    @Test
    fun aRefusedAnalysisShowsItsMessageAndABlockedStepGoesHome() {
        val (controller, _) = openOcrStep("81300000062", opened, JSONObject().put("ocrError", JSONObject().put("code", "OCR_SCAN_FAILED").put("message", "Photo is blurry")))
        val camera = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as OcrCameraStyleTwoFragment
        takeFront(camera)
        idleUntil { camera.view!!.findViewById<View>(R.id.cl_confirm).takeIf { it.visibility == View.VISIBLE } }
        camera.view!!.findViewById<View>(R.id.btn_next).performClick()
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("Photo is blurry", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())

        // Opened with no flow behind it, the step is blocked: the dialog's button goes to main.
        Robolectric.buildActivity(OcrModuleActivity::class.java, Intent(app, OcrModuleActivity::class.java)).setup()
        val popup = idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it != dialog } }
        assertEquals(app.getString(R.string.server_error), popup.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertOpened(app, "/path/main")
    }

    companion object {
        private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

        /** Signs in, taps Start, submits the personal-info step: the OCR screen the flow opens next (its back point screen joins [opened]). */
        fun openOcrStep(phone: String, opened: MutableList<ActivityController<out Activity>>, account: JSONObject = JSONObject()): Pair<ActivityController<OcrModuleActivity>, FlowEngine<FlowData>> =
            flowToOcrStep(phone, opened, account).let { (intent, engine) -> Robolectric.buildActivity(OcrModuleActivity::class.java, intent).setup() to engine }

        /** As [openOcrStep], up to the intent of the OCR screen the flow starts, and its engine. */
        fun flowToOcrStep(phone: String, opened: MutableList<ActivityController<out Activity>>, account: JSONObject = JSONObject()): Pair<Intent, FlowEngine<FlowData>> {
            val main = backend.signedInMain(phone, account.put("icNumber", "3174012345670001").put("fullName", "Budi Santoso"))
            idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
            main.findViewById<View>(R.id.tv_start).performClick()
            val started = idleUntil { shadowOf(app).nextStartedActivity }
            // The back point screen the flow starts on (closed after the test, which frees it again).
            opened += KycFlowTest.openBackPoint(started)
            idleUntil { shadowOf(app).nextStartedActivity }
            val backPoint = started.getParcelableExtra<StartIntent>("START_INTENT")!!.getIntentData()!!
            val page = Robolectric.buildActivity(Activity::class.java, Intent().putExtras(backPoint)).setup().get()
            val engine = FlowEngine<FlowData>(page, backPoint.getString(FlowEngine.KEY_FLOW_ID)!!, KycPageNavigator(), KycPreStorage())
            submit(engine, "PERSONAL_INFO")
            engine.navigate()
            val intent = idleUntil { shadowOf(app).nextStartedActivity }
            assertEquals(OcrModuleActivity::class.java.name, intent.component?.className)
            return intent to engine
        }

        fun submit(engine: FlowEngine<FlowData>, module: String) = runBlocking {
            ProcessCreditApplicationRepo(app.apiFactory).newKycSubmit(
                ApplicationInfo(engine.getData()?.creditApplicationFlow?.creditApplicationId, submitModules = listOf(SubmitCreditApplicationModule(module)))
            ).first()
        }
    }
}
