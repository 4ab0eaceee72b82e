/*
 * Opens the personal-info entry screen inside a credit-application flow that has already started,
 * and checks both of its exits. openEntry signs in, waits for the flow status, and taps Start. It
 * then reads the flow ID from the StartIntent extra of the activity that Start launches and routes
 * /path/personal with that ID through ARouter. The resulting intent is built into the activity,
 * and the controller is returned. The MyInfo path goes through the confirmation dialog to a
 * browser intent, while the manual path moves on to the flow's next step.
 */
package com.briretia.paylater.moudle.kyc

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.myinfo.PersonalInfoEntryActivity
import com.briretia.paylater.moudle.main.signedInMain
import flowengine.FlowEngine
import java.net.URL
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

/** The personal-info entry (/path/personal) inside a started credit-application flow: MyInfo or "fill manually". */
@RunWith(RobolectricTestRunner::class)
class PersonalInfoEntryTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /** Signs in, starts the flow from the home tab's Start and opens /path/personal in that flow by ARouter. */
    private fun openEntry(phone: String, account: JSONObject) = run {
        val main = backend.signedInMain(phone, account)
        // Start is tapped only after the user info carries a new-flow status. The safe-call chain
        // yields null, and so keeps idling, while any link is still missing.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        // The first started activity is the flow's back point. Its StartIntent data holds the flow
        // ID that ties the personal-info page to this flow.
        val backPoint = idleUntil { shadowOf(app).nextStartedActivity }.getParcelableExtra<StartIntent>("START_INTENT")!!.getIntentData()!!
        // The page is opened with that same flow ID, so its manual choice later advances this
        // flow.
        ARouter.getInstance().build("/path/personal").withString(FlowEngine.KEY_FLOW_ID, backPoint.getString(FlowEngine.KEY_FLOW_ID)).navigation(main)
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(PersonalInfoEntryActivity::class.java.name, opened.component?.className)
        // The controller is returned rather than the activity, so a test can pause and resume the
        // page later.
        Robolectric.buildActivity(PersonalInfoEntryActivity::class.java, opened).setup()
    }

    /**
     * Waits until the newest dialog is an AlertDialog, which here is the confirmation raised by
     * the Singpass button.
     */
    private fun confirmDialog() = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }

    @Test
    fun singpassOpensTheConsentPageAndFillManuallyOpensTheFlowsNextStep() {
        val page = openEntry("81300000131", JSONObject("""{"myInfo":{"fullName":"Tan Ah Kow"}}""")).get()
        val manually = page.findViewById<TextView>(R.id.manual_entry_text)
        // The label is filled asynchronously, so empty text counts as not there yet.
        assertEquals("Fill in manually", idleUntil { manually.text?.toString()?.takeIf { it.isNotEmpty() } })

        page.findViewById<View>(R.id.singpass_button).performClick()
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val browser = idleUntil { shadowOf(page).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.contains("/__myinfo/consent/"))

        // The flow stands at its first step (personal information), so the manual way goes on to OCR.
        manually.performClick()
        // The browser intent was already taken from the page, so the next started activity is
        // checked as the OCR step.
        assertOpened(app, "/path/OcrModuleActivity")
    }

    @Test
    fun noRecordAtMyInfoAsksTheUserToStartAgain() {
        // An empty account has no MyInfo record, which is what makes the poll after consent come
        // back empty.
        val controller = openEntry("81300000132", JSONObject())
        val page = controller.get()
        page.findViewById<View>(R.id.singpass_button).performClick()
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val consent = idleUntil { shadowOf(page).nextStartedActivity }
        // Fetching the consent URL directly plays the part of the user agreeing in the browser.
        assertEquals("CONSENTED", JSONObject(URL(consent.dataString).readText()).getString("result"))
        // Back from the browser: the page resumes and polls the authorization.
        controller.pause().resume()
        // Only a dialog that is showing and has a non-empty message counts. This passes over a
        // dialog that is not showing or has no message yet.
        val dialog = idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true } }
        assertEquals("Please start the process again.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
