package com.briretia.paylater.moudle.kyc.ocr

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraStyleOneFragment
import flowengine.FlowEngine
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The OCR step's style-one camera: a flow whose OCR node names no review web page gets the camera
 * that submits the photos itself. Capture → upload → Confirm submits the step (the application's
 * last here, so it goes under review); a refused upload shows the backend's message and resets
 * the capture.
 */
@RunWith(RobolectricTestRunner::class)
class OcrStyleOneTest : OcrStepTest() {
    /** Home → Start → personal info submitted → the OCR screen, its flow node stripped of the review web page. */
    private fun openStyleOne(phone: String, account: JSONObject = JSONObject()): Pair<OcrModuleActivity, OcrCameraStyleOneFragment> {
        val intent = OcrModuleTest.flowToOcrStep(phone, opened, account).first
        val flowId = intent.getStringExtra(FlowEngine.KEY_FLOW_ID)!!
        // The setting the camera style follows: the OCR node's web page (none here, as in the offline node map).
        val storage = KycPreStorage()
        val flow = storage.loadFlowData(flowId)!!
        storage.saveFlowData(flowId, flow.copy(pages = flow.pages.map { if (it.path == "/path/OcrModuleActivity") it.copy(webUrl = null) else it }))
        val activity = Robolectric.buildActivity(OcrModuleActivity::class.java, intent).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as OcrCameraStyleOneFragment
    }

    @Test
    fun theStyleOneCameraUploadsThePhotoAndConfirmSubmitsTheStep() {
        // OCR is the application's last step: its submit puts the application under review.
        val (activity, camera) = openStyleOne("81300000071", JSONObject().put("kycModules", JSONArray(listOf("PERSONAL_INFO", "OCR"))))
        camera.view!!.findViewById<View>(R.id.iv_camera_btn).performClick()
        val confirm = idleUntil { camera.view!!.findViewById<View>(R.id.btn_confirm_ocr).takeIf { it.visibility == View.VISIBLE && it.isEnabled } }
        val uploads = backend.state().getJSONObject("users").getJSONObject("+6281300000071").getJSONObject("uploads")
        assertEquals(1, uploads.length())

        confirm.performClick()
        idleUntil { activity.isFinishing.takeIf { it } }
        val application = backend.state().getJSONObject("users").getJSONObject("+6281300000071").getJSONObject("application")
        assertEquals("OCR", application.getJSONArray("submitted").let { it.getString(it.length() - 1) })
        assertEquals("AUDITING", application.getString("status"))
    }

    @Test
    fun aRefusedUploadShowsTheBackendsMessageAndResetsTheCapture() {
        val (_, camera) = openStyleOne("81300000072", JSONObject().put("uploadError", JSONObject().put("code", "OCR_SCAN_FAILED").put("message", "ID photo is blurry")))
        camera.view!!.findViewById<View>(R.id.iv_camera_btn).performClick()
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("ID photo is blurry", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, camera.view!!.findViewById<View>(R.id.btn_confirm_ocr).visibility)
        assertEquals(View.VISIBLE, camera.view!!.findViewById<View>(R.id.layout_capture).visibility)
    }
}
