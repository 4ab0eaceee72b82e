package com.briretia.paylater.moudle.kyc.ocr

import android.net.Uri
import com.briretia.core.bridge.bean.IDType
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.credit.ui.camera.ImageCompressException
import com.briretia.paylater.moudle.credit.ui.camera.ImageErrorCode
import com.briretia.paylater.moudle.credit.ui.camera.ImageUtil
import com.briretia.paylater.moudle.credit.ui.camera.PhotoRepo
import com.briretia.paylater.moudle.main.signedInMain
import io.fotoapparat.Fotoapparat
import io.fotoapparat.view.CameraView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The OCR step's photo work (OcrModuleViewModel): a camera picture is cropped to the card frame,
 * compressed, uploaded to the backend for the user, and the OCR analysis reads it back.
 */
@RunWith(RobolectricTestRunner::class)
class OcrPhotoTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp
    private val ktp = IDType("ID_CARD", "KTP")

    private fun signedIn(phone: String, account: JSONObject = JSONObject()): OcrModuleViewModel {
        backend.signedInMain(phone, account.put("icNumber", "3174012345670001").put("fullName", "Budi Santoso"))
        return OcrModuleViewModel(PhotoRepo(app.apiFactory), app.userRepo)
    }

    /** Takes a front picture with the camera stand-in and has the view model crop and save it. */
    private fun OcrModuleViewModel.captureFront(detectFace: Boolean = false) =
        cropAndCompressPhoto(Fotoapparat(app, CameraView(app)).takePicture(), app.filesDir, true, 640 to 360, 480 to 300, detectFace)

    @Test
    fun aCameraPictureIsCroppedUploadedAndReadBack() {
        val vm = signedIn("81300000051")
        vm.captureFront()
        val file = idleUntil { vm.getFrontFile().value }
        assertEquals(1, vm.getStepStatus().value)

        vm.uploadImage(file, "BNPL", true, ktp, "TAKE_PICTURE", "ca-1")
        idleUntil { vm.getSubmitEnabled().value }
        assertEquals(4, vm.getStepStatus().value)
        val uploads = backend.state().getJSONObject("users").getJSONObject("+6281300000051").getJSONObject("uploads")
        assertTrue(uploads.has(vm.getFrontPath()!!))

        vm.ocrAnalysis(ktp, "BNPL", "ca-1")
        val result = idleUntil { vm.getAnalysisResult().value }
        assertEquals("3174012345670001" to "Budi Santoso", result["icNumber"] to result["fullName"])
    }

    @Test
    fun aFaceLessFrontAnUnreadablePhotoAndARefusedAnalysisEachStop() {
        val vm = signedIn("81300000052", JSONObject().put("ocrError", JSONObject().put("code", "OCR_SCAN_FAILED").put("message", "Photo is blurry")))
        // No face on the front: not saved, the page is told to retake.
        vm.captureFront(detectFace = true)
        assertEquals(true, idleUntil { vm.getProcessing().value?.takeIf { it } })
        assertEquals(null, vm.getFrontFile().value)

        // A picked photo that can no longer be read does not compress.
        val gone = File(app.filesDir, "deleted.jpg")
        val failed = ImageUtil.compressBitmap(Uri.fromFile(gone), app.filesDir).exceptionOrNull() as ImageCompressException
        assertEquals(ImageErrorCode.DECODE_FAILED, failed.code)

        // The backend refuses the analysis: the error event carries its message.
        vm.captureFront()
        vm.uploadImage(idleUntil { vm.getFrontFile().value }, "BNPL", true, ktp, "TAKE_PICTURE", "ca-1")
        idleUntil { vm.getSubmitEnabled().value }
        vm.ocrAnalysis(ktp, "BNPL", "ca-1")
        assertEquals("Photo is blurry", idleUntil { vm.getErrorEvent().value }.second)
    }
}
