package com.briretia.paylater.moudle.kyc.ocr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.FaceDetector
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.briretia.commonbiz.user.OCREntity
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleTest.Companion.openOcrStep
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrGalleryFragment
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrReviewOfflineFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The OCR step's gallery page: the landing page's "upload from gallery" choice opens it, the ID
 * photo is picked through the system document picker, confirmed in the preview, uploaded, read by
 * the analysis, and the review page opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OcrGalleryTest.FaceInPhoto::class])
class OcrGalleryTest : OcrStepTest() {
    /** The face detector (a device): finds the faces the test puts in the next photo. */
    @Implements(FaceDetector::class)
    class FaceInPhoto {
        @Implementation
        fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int = Companion.faces

        companion object {
            var faces = 0
        }
    }

    /** The OCR screen, switched to its gallery page by the landing page's result. */
    private fun openGallery(phone: String): Pair<OcrModuleActivity, OcrGalleryFragment> {
        val activity = openOcrStep(phone, opened).first.get()
        activity.supportFragmentManager.setFragmentResult(
            "fragment_request_key_kyc_landing", bundleOf("DATA_OCR" to OCREntity("UPLOAD_FROM_GALLERY"))
        )
        return activity to idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? OcrGalleryFragment }
    }

    /** Taps the front card, answers the document picker with [uri] and confirms the preview. */
    private fun pickFront(activity: OcrModuleActivity, gallery: OcrGalleryFragment, uri: Uri) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the card's tap debounce
        gallery.view!!.findViewById<View>(R.id.include_front).findViewById<View>(R.id.layout_upload).performClick()
        val picker = idleUntil { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val preview = idleUntil { gallery.childFragmentManager.findFragmentByTag("OcrPhotoPreviewFragment") as? DialogFragment }
        idleUntil { preview.dialog?.findViewById<View>(R.id.btn_confirm) }.performClick()
    }

    private fun photo(): Uri {
        val file = File(app.cacheDir, "ktp.jpg")
        file.outputStream().use { Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun aPickedPhotoIsUploadedReadAndReviewed() {
        val (activity, gallery) = openGallery("81300000071")
        val next = gallery.view!!.findViewById<View>(R.id.btn_next)
        assertFalse(next.isEnabled)
        // The ID card has no back side: its card is hidden.
        assertEquals(View.GONE, gallery.view!!.findViewById<View>(R.id.include_back).visibility)

        // A photo with no face is refused with the code's message; one with a face is uploaded.
        val toasts = ShadowToast.shownToastCount()
        FaceInPhoto.faces = 0
        pickFront(activity, gallery, photo())
        idleUntil { ShadowToast.shownToastCount().takeIf { it == toasts + 1 } }
        assertEquals(app.getString(R.string.face_not_detected), ShadowToast.getTextOfLatestToast())
        FaceInPhoto.faces = 1
        pickFront(activity, gallery, photo())
        idleUntil { next.isEnabled.takeIf { it } }
        val uploads = backend.state().getJSONObject("users").getJSONObject("+6281300000071").getJSONObject("uploads")
        assertEquals(1, uploads.length())

        // Next: the analysis reads the photo; the review page opens and the photo is kept for the step.
        next.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? OcrReviewOfflineFragment }
        assertEquals("3174012345670001", activity.getViewModel().getIcNumber())
        assertEquals(uploads.keys().next(), activity.getViewModel().getFrontPhoto()?.path)
    }

    @Test
    fun aPhotoThatCannotBeReadShowsWhyAndIsNotUploaded() {
        val (activity, gallery) = openGallery("81300000072")
        val missing = Uri.fromFile(File(app.cacheDir, "gone.jpg"))
        pickFront(activity, gallery, missing)
        idleUntil { ShadowToast.showedToast("cannot read $missing").takeIf { it } }
        assertEquals(View.VISIBLE, gallery.view!!.findViewById<View>(R.id.include_front).findViewById<View>(R.id.tv_upload_hint).visibility)
        assertFalse(backend.state().getJSONObject("users").getJSONObject("+6281300000072").has("uploads"))
    }
}
