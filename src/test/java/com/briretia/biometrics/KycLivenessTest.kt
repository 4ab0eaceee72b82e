package com.briretia.biometrics

import ai.advance.liveness.lib.LivenessDetectionCallback
import ai.advance.liveness.lib.LivenessResult
import ai.advance.liveness.lib.LivenessView
import com.briretia.biometrics.kyc.LivenessViewModel
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import com.briretia.paylater.moudle.main.signedInMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The KYC liveness step's rules, through its view model (its screen waits for the verify-identity
 * landing page): a licence from the backend that the SDK accepts, the detection's upload, and the
 * application submitted with that liveness id.
 */
@RunWith(RobolectricTestRunner::class)
class KycLivenessTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    private fun viewModel() = LivenessViewModel(LivenessRepo(app.apiFactory), LivenessServiceImpl(app)).apply { startLiveness() }

    private fun submit(livenessId: String?, module: String) = runBlocking {
        ProcessCreditApplicationRepo(app.apiFactory)
            .newKycSubmit(ApplicationInfo(livenessId = livenessId, submitModules = listOf(SubmitCreditApplicationModule(module)))).first()
    }

    @Test
    fun theDetectionIsUploadedAndTheApplicationSubmittedWithItsLivenessId() {
        backend.signedInMain("81300000601", JSONObject())
        submit(null, "PERSONAL_INFO")
        submit(null, "OCR")
        val vm = viewModel()
        vm.clickNext()
        assertEquals("SUCCESS", idleUntil { vm.license.value })

        val detected = arrayOfNulls<LivenessResult>(1)
        LivenessView(app).startDetection(object : LivenessDetectionCallback {
            override fun onDetectionSuccess(result: LivenessResult) { detected[0] = result }
            override fun onDetectionFailed(errorCode: String, errorMessage: String) = Unit
        })
        val result = idleUntil { detected[0] }
        vm.uploadImageSequence(LivenessDataUploadReq(result.livenessId, "KYC", result.imageSequence))
        assertEquals(true, idleUntil { vm.uploadFinished.value })

        // Only a liveness id this user uploaded is taken.
        assertEquals("Please complete the face verification first", runCatching { submit("other", "LIVENESS_CHECKING") }.exceptionOrNull()?.message)
        assertEquals("SUCCESS", submit(result.livenessId, "LIVENESS_CHECKING").code)
        val user = backend.state().getJSONObject("users").getJSONObject("+6281300000601")
        assertEquals("AUDITING", user.getJSONObject("application").getString("status"))
    }

    /** A refused licence shows the backend's message; an upload without frames fails. */
    @Test
    fun aRefusedLicenceAndAnEmptyUploadFail() {
        backend.signedInMain("81300000602", JSONObject().put("livenessAttemptsLeft", 0))
        val vm = viewModel()
        vm.clickNext()
        assertEquals("You have used all face verification attempts for today.", idleUntil { vm.errorMessage.value })
        assertEquals(null, vm.license.value)

        vm.uploadImageSequence(LivenessDataUploadReq("id-1", "KYC", emptyList()))
        assertEquals(false, idleUntil { vm.uploadFinished.value })
    }
}
