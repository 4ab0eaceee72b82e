package com.briretia.paylater.moudle.kyc.ocr

import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.core.network.data.ApiResponse
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.credit.ui.camera.PhotoRepo
import com.briretia.paylater.moudle.main.signedInMain
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.view.CameraView
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ID photo's way to the backend: a picture is uploaded for the user, and the OCR analysis reads the user's uploads. */
@RunWith(RobolectricTestRunner::class)
class OcrUploadTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Test
    fun anUploadedPhotoIsAnalysedAndOneNotUploadedIsRefused() {
        backend.signedInMain("81300000051", JSONObject().put("icNumber", "3174012345670001").put("fullName", "Budi Santoso"))
        val camera = Fotoapparat(app, CameraView(app), cameraConfiguration = CameraConfiguration.builder()
            .photoResolution { firstOrNull { it.width == 640 } }.build())
        val file = File(app.filesDir, "front.jpg")
        camera.takePicture().saveToFile(file).await()

        val repo = PhotoRepo(app.apiFactory)
        val photo: ApiResponse<PhotoResponse> = runBlocking { repo.uploadByType("BNPL", "", file, "ca-1").first() }
        val path = photo.data!!.path!!
        val analysis = runBlocking { repo.ocrAnalysis("BNPL", "ca-1", "ID_CARD", path, null).first() }
        assertEquals("3174012345670001" to "Budi Santoso", analysis.data!!["icNumber"] to analysis.data!!["fullName"])

        val refused = runCatching { runBlocking { repo.ocrAnalysis("BNPL", "ca-1", "ID_CARD", "ic/other/1.jpg", null).first() } }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty(), refused.exceptionOrNull()?.message == "The ID photo was not uploaded")
    }
}
