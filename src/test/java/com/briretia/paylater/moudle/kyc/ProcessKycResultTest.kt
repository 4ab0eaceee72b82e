/*
 * Exercises the handler that turns a credit-application submit into backend state, toasts, caller
 * messages and navigation, and also exercises KYCSubmitHandler on its own. Each test signs an
 * account in, takes the repository and handler from the app component cast to KycEntryPoint, and
 * submits the same three-module ApplicationInfo. A success response goes to handleSuccess. A
 * refusal is first seeded as the user's submitError, so the submit throws an AtomeHttpException
 * whose meta code, message and extra are passed to handleError. LastStep plays the calling step in
 * every case.
 */
package com.briretia.paylater.moudle.kyc

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity
import com.briretia.paylater.widget.webview2.WebViewLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class ProcessKycResultTest : BackendTest() {
    /** A KYC step submitting the last module of its flow for caller ref-9. */
    private class LastStep : BaseKycInterface {
        override val userInfoForBuryPoint = UserInfoForBuryPoint(type = "BNPL", creditApplicationId = "ca-1")
        override val currentStep = 0
        /**
         * A single PERSONAL_INFO module, so at step 0 the current module is also the last one.
         */
        override var creditApplicationModules: List<CreditApplicationModule>? = listOf(CreditApplicationModule("PERSONAL_INFO"))
        /**
         * getOrNull yields null instead of throwing when the list is null or shorter than
         * currentStep.
         */
        override val currentModule get() = creditApplicationModules?.getOrNull(currentStep)
        override val inProgress = listOf(1, 1)
        override val nextModuleIndex = 0
        /**
         * reference_id is what the caller is told back. The success test expects exactly
         * {"referenceId":"ref-9"} from the MessageRouter.
         */
        override val arguments = Bundle().apply { putString("reference_id", "ref-9") }
        override val shouldNotifyResult = true
        override val enumType: String? = null
        override fun updateModules(modules: List<CreditApplicationModule>) { creditApplicationModules = modules }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * All three modules are submitted by name. The backend keeps them under application.submitted,
     * with PERSONAL_INFO first.
     */
    private val info = ApplicationInfo(modules = listOf("PERSONAL_INFO", "OCR", "LIVENESS_CHECKING").map { SubmitCreditApplicationModule(module = it) })

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    @Test
    fun submittedApplicationGoesToAuditingAndTellsTheCaller() {
        val main = backend.signedInMain("81200000711", JSONObject())
        val kyc = (app as PaylaterApp).generatedComponent() as KycEntryPoint
        // The listener is registered before the submit so the caller notification is captured.
        // Every message string is appended in the order it arrives.
        val messages = mutableListOf<String>().also { list -> MessageRouter.getInstance().register { list += it } }

        // runBlocking with first() takes the single response of the submit flow on the test
        // thread.
        val response = runBlocking { kyc.processCreditApplicationRepo().newKycSubmit(info).first() }
        // Starts as an empty list, not null, so the closing null assertion shows the callback
        // really ran and handed null.
        var next: List<CreditApplicationModule>? = listOf()
        kyc.processKycResultHandle(main).handleSuccess(LastStep(), response.data) { next = it }

        val application = backend.state().getJSONObject("users").getJSONObject("+6281200000711").getJSONObject("application")
        assertEquals("AUDITING", application.getString("status"))
        assertEquals("PERSONAL_INFO", application.getJSONArray("submitted").getString(0))
        idleUntil { ShadowToast.showedToast("Your information has been submitted.").takeIf { it } }
        // The list must hold exactly one message, so a second notification would also fail the
        // test.
        assertEquals(listOf("""{"referenceId":"ref-9"}"""), messages)
        assertEquals(null, next)
    }

    /** Each refusal code of the backend goes where the code sends it. */
    @Test
    fun refusedSubmitIsRoutedByItsCode() {
        val main = backend.signedInMain("81200000712", JSONObject())
        val kyc = (app as PaylaterApp).generatedComponent() as KycEntryPoint
        val handle = kyc.processKycResultHandle(main)
        // Each case reseeds the same user with a new submitError and submits again. The backend
        // then refuses with that code, the message Refused: <code>, and the optional extra.
        fun refuse(code: String, extra: JSONObject? = null, onModuleError: ((String?, String?) -> Unit)? = null) {
            backend.seedUser(JSONObject().put("phoneNumber", "+6281200000712")
                .put("submitError", JSONObject().put("code", code).put("message", "Refused: $code").put("extra", extra)))
            // runCatching keeps the thrown error. The cast fails the test if the submit succeeds
            // or throws another type.
            val error = runCatching { runBlocking { kyc.processCreditApplicationRepo().newKycSubmit(info).first() } }
                .exceptionOrNull() as AtomeHttpException
            // A fresh LastStep for each case keeps earlier cases from changing the step's modules.
            handle.handleError(LastStep(), error, error.meta.code, error.meta.msg, error.meta.extra, onErrorCodeOfModule = onModuleError)
        }

        // An ID that OCR read wrong goes back to the step (its retake).
        var moduleError: String? = null
        // The trailing lambda is onModuleError, which receives the code and message of a
        // module-level refusal.
        refuse("OCR_SCAN_FAILED") { code, _ -> moduleError = code }
        assertEquals("OCR_SCAN_FAILED", idleUntil { moduleError })

        // Under age: the KYC web container loads the under-age web page.
        refuse("CREDIT_INVALID_AGE")
        // The started intent is built into the web container to read the URL it loads: the base
        // URL followed by bnpl/under-age-error.
        val underAge = Robolectric.buildActivity(KYCOfflineWebViewActivity::class.java, idleUntil { shadowOf(app).nextStartedActivity }).setup().get()
        val webView = underAge.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
        assertEquals(AppEnv.getBaseUrl() + "bnpl/under-age-error", shadowOf(webView).lastLoadedUrl)

        // A bad parameter is only a message.
        refuse("PARAMETER_ERROR")
        idleUntil { ShadowToast.showedToast("Refused: PARAMETER_ERROR").takeIf { it } }

        // Any other refusal: the popup whose only way out is main.
        refuse("CREDIT_REJECTED")
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        // The popup shows the backend message exactly as it was sent.
        assertEquals("Refused: CREDIT_REJECTED", dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button starts MainActivity.
        assertEquals(MainActivity::class.java.name, idleUntil { shadowOf(app).nextStartedActivity }.component?.className)

        // A broken flow goes on at the redirect the backend names, and the step closes.
        refuse("KYC_FLOW_BREAK", JSONObject().put("kycFlowExtra", JSONObject().put("redirectUrl", "https://example.com/kyc/resume")))
        assertEquals(DefaultWebViewActivity::class.java.name, idleUntil { shadowOf(app).nextStartedActivity }.component?.className)
        // takeIf treats false as not yet, so the wait ends once main is finishing.
        assertTrue(idleUntil { main.isFinishing.takeIf { it } })
    }

    /** KYCSubmitHandler (nothing calls it) submits by itself and hands an OCR refusal back to the step. */
    @Test
    fun kycSubmitHandlerHandsAnOcrRefusalBackToTheStep() {
        backend.signedInMain("81200000713", JSONObject())
        // Seeded before the handler is built, so its very first submit is refused with
        // OCR_SCAN_FAILED.
        backend.seedUser(JSONObject().put("phoneNumber", "+6281200000713")
            .put("submitError", JSONObject().put("code", "OCR_SCAN_FAILED").put("message", "Refused: OCR_SCAN_FAILED")))
        val kyc = (app as PaylaterApp).generatedComponent() as KycEntryPoint
        // Built by hand from its four dependencies rather than taken from the component. The enum
        // API uses the app's base URL.
        val handler = KYCSubmitHandler(EnumTypesHelper(ApiFactory(AppEnv.getBaseUrl())), kyc.processCreditApplicationRepo(), AppsFlyerService(app), DeepLinkHandler())

        var refusal: Pair<String?, String?>? = null
        // requestSubmit runs in a main-scope coroutine that the idling advances. onSuccess is null
        // because only the refusal is expected, and onErrorSelf keeps the code and message.
        MainScope().launch { handler.requestSubmit(LastStep(), info, onSuccess = null, onErrorSelf = { _, code, msg, _ -> refusal = code to msg }) }
        // The code and message arrive exactly as seeded in submitError.
        assertEquals("OCR_SCAN_FAILED" to "Refused: OCR_SCAN_FAILED", idleUntil { refusal })
    }
}
