package com.briretia.paylater.moudle.kyc.ocr

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The one-screen ID capture (/path/verifyIdentity), opened by its route on the KYC flow's OCR step
 * (as a web page's openRouter would): the camera takes the front, it is uploaded, Next submits the
 * step and the flow opens its next page; a submit the backend refuses shows its message.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyIdentityTest : OcrStepTest() {
    /** Signs in, taps Start, submits personal info: the flow stands on its OCR step, and the route opens there. */
    private fun openVerifyIdentity(phone: String): VerifyIdentityActivity {
        val ocrStep = OcrModuleTest.flowToOcrStep(phone, opened).first
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        ARouter.getInstance().build("/path/verifyIdentity").with(ocrStep.extras).navigation(page)
        val intent = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(VerifyIdentityActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(VerifyIdentityActivity::class.java, intent).setup().get()
    }

    /** Takes the front photo; the Next button once its upload is done. */
    private fun takeFront(activity: VerifyIdentityActivity): View {
        activity.findViewById<View>(R.id.btn_take_photo).performClick()
        return idleUntil { activity.findViewById<View>(R.id.btn_next).takeIf { it.visibility == View.VISIBLE && it.isEnabled } }
    }

    @Test
    fun theFrontIsTakenUploadedAndNextMovesTheFlowOn() {
        val activity = openVerifyIdentity("81300000071")
        val next = takeFront(activity)
        val uploads = backend.state().getJSONObject("users").getJSONObject("+6281300000071").getJSONObject("uploads")
        assertEquals(1, uploads.length())
        assertTrue(activity.verifyViewModel.frontPhotoUrl!!.endsWith(uploads.keys().next()))

        // Next submits the step with the uploaded photo; the flow opens its next page and this one closes.
        next.performClick()
        idleUntil { activity.isFinishing.takeIf { it } }
        val application = backend.state().getJSONObject("users").getJSONObject("+6281300000071").getJSONObject("application")
        assertEquals("OCR", application.getJSONArray("submitted").getString(1))
        assertOpened(app, "/liveness/KYCLivenessActivity")
    }

    @Test
    fun aRefusedSubmitShowsItsMessageAndTheFrontIsTakenAgain() {
        val activity = openVerifyIdentity("81300000072")
        backend.seedUser(JSONObject().put("phoneNumber", "+6281300000072")
            .put("submitError", JSONObject().put("code", "IC_NUMBER_ERROR_BY_OCR").put("message", "The ID number cannot be read")))
        takeFront(activity).performClick()

        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals("The ID number cannot be read", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The photos are reset: the camera is back on the front, Next hidden.
        idleUntil { activity.verifyViewModel.photoStatus.value?.takeIf { it == 0 } }
        assertEquals(null, activity.verifyViewModel.frontPhotoUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_next).visibility)
        assertTrue(!activity.isFinishing)
    }
}
