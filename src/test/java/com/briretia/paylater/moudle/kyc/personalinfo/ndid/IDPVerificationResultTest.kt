/*
 * Robolectric test of the NDID result step inside a KYC flow kept in storage. The test stores two
 * pages under a random flow id, NDID followed by PERSONAL_INFO, and seeds the flow's data through
 * one FlowEngine. It starts the activity for the NDID page and reads the Flutter initial route it
 * built. Next it sends the activity a FORWARD nextKycStep call through a MethodChannel.Result that
 * records success. A second FlowEngine with the same id then reads back from storage what the step
 * saved. The last check opens the page with no flow extras.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.ndid

import android.content.Intent
import android.net.Uri
import com.briretia.commonbiz.network.CreditApplicationFlow
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.flowenginelib.FlowDataWrapper
import com.briretia.flowenginelib.FlowDataWrapper.FlowPage
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoActivity
import com.briretia.paylater.moudle.kyc.task.FlowData
import flowengine.FlowEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/**
 * The Thai NDID result page (nothing in the app opens it): started as a step of a stored KYC flow,
 * it opens Flutter with the flow's application and module, and Flutter's nextKycStep FORWARD keeps
 * the NDID answer in the flow, shows the success toast and opens the flow's next page.
 */
@RunWith(RobolectricTestRunner::class)
class IDPVerificationResultTest : BackendTest() {
    /**
     * Each test gets its own Robolectric application, so this is read fresh every time.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun forwardKeepsTheIdpAnswerAndOpensTheNextStep() {
        // A random id keeps this flow's stored pages and data apart from anything else in
        // KycPreStorage.
        val flowId = UUID.randomUUID().toString()
        // Page order matters: PERSONAL_INFO follows NDID, so it is the page FORWARD has to open.
        KycPreStorage().saveFlowData(flowId, FlowDataWrapper(listOf(FlowPage("NDID", "/ndid/result"), FlowPage("PERSONAL_INFO", "/path/PersonalInfoActivity"))))
        // The NDID module's appProgressBar of 3 is the value the Flutter parameter must carry at
        // the assertion below.
        val modules = listOf(CreditApplicationModule(module = "NDID", appProgressBar = 3), CreditApplicationModule(module = "PERSONAL_INFO"))
        val flow = CreditApplicationFlow(creditApplicationId = "CA-7", modules = modules, userInfo = UserInfoForBuryPoint(creditApplicationId = "CA-7"))
        // The data is written through KycPreStorage, so an engine created later with the same id
        // can read it back.
        FlowEngine<FlowData>(app, flowId, KycPageNavigator(), KycPreStorage()).setData(FlowData(creditApplicationFlow = flow))
        // The page id NDID is what the activity uses to pick its module out of the flow.
        val intent = Intent(app, IDPVerificationResultActivity::class.java)
            .putExtra(FlowEngine.KEY_FLOW_ID, flowId).putExtra(FlowEngine.KEY_PAGE_ID, "NDID").putExtra("route", "/ndid/result")
        val page = Robolectric.buildActivity(IDPVerificationResultActivity::class.java, intent).setup().get()

        // Flutter opens on the route with the application, the page's module (step 1) and its progress step.
        val parameter = JSONObject(Uri.parse(page.getInitialRoute()).getQueryParameter("flutter_kyc_parameter")!!)
        assertEquals("CA-7", parameter.getString("creditApplicationId"))
        assertEquals("NDID", parameter.getJSONObject("currentModule").getString("module"))
        assertEquals(3, parameter.getInt("appProgressBar"))

        // How the answer maps onto stored data, per the assertions below: idpResult goes to
        // userInfo, dopaResult goes to dopaResult, and code goes to submitResult.code.
        val answer = mapOf("code" to "SUCCESS", "data" to mapOf("idpResult" to mapOf("fullName" to "Somchai Jaidee"), "dopaResult" to mapOf("status" to "VALID")))
        page.onMethodCall(MethodCall("nextKycStep", mapOf("action" to "FORWARD", "value" to answer)), Answer)
        assertTrue("FORWARD is answered", Answer.answered)

        // A new engine instance reads the data from storage, so this checks what was persisted,
        // not what sits in the activity's memory.
        val stored = FlowEngine<FlowData>(app, flowId, KycPageNavigator(), KycPreStorage()).getData()!!.userInfo!!
        assertEquals("Somchai Jaidee", stored.userInfo!!["fullName"])
        assertEquals("VALID", stored.dopaResult!!["status"])
        assertEquals("SUCCESS", stored.submitResult!!.code)
        idleUntil { ShadowToast.showedToast(app.getString(com.briretia.paylater.R.string.kyc_idp_veirfication_successfully)).takeIf { it } }
        // The started screen must be the page that follows NDID, and it must carry the same flow
        // id.
        val next = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(PersonalInfoActivity::class.java.name, next.component?.className)
        assertEquals(flowId, next.getStringExtra(FlowEngine.KEY_FLOW_ID))

        // Opened outside a stored flow, the page has no step to show and closes.
        val stray = Robolectric.buildActivity(IDPVerificationResultActivity::class.java, Intent(app, IDPVerificationResultActivity::class.java)).setup().get()
        assertTrue(stray.isFinishing)
    }

    /**
     * success only records the call; error and notImplemented throw, which fails the test from
     * inside the activity's handler.
     */
    private object Answer : MethodChannel.Result {
        var answered = false
        override fun success(result: Any?) { answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorMessage)
        override fun notImplemented() = throw AssertionError("nextKycStep is implemented")
    }
}
