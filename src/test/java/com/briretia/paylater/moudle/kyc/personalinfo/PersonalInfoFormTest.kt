/*
 * Drives the native personal-info form through the credit-application flow against the test
 * backend. Each test signs a user in with ADDITIONAL_INFO as the first KYC module, taps Start,
 * opens the flow's back point screen and builds the form activity from the intent the flow starts
 * next. One test fills every field, completes the emergency contact on the second page and checks
 * what the backend stored and which page opens next. The other checks the rule messages shown on
 * typing and on Next, then a submit the backend refuses.
 */
package com.briretia.paylater.moudle.kyc.personalinfo

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.LostRoutes
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.assertOpened
import com.briretia.paylater.moudle.kyc.KycFlowTest.Companion.openBackPoint
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.SecondPersonalInfoActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemView
import com.briretia.paylater.moudle.main.signedInMain
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration

/** The native personal-info form as a step of the credit-application flow (ADDITIONAL_INFO). */
@RunWith(RobolectricTestRunner::class)
class PersonalInfoFormTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    @Before
    fun recordLostRoutes() = LostRoutes.install()

    /** Signs [phone] in with the form's module first, starts the flow from Start and opens the form page. */
    private fun openForm(phone: String, account: JSONObject = JSONObject()): PersonalInfoActivity {
        // Listing ADDITIONAL_INFO first makes the form the flow's first page; the caller's account
        // object itself gains this key.
        account.put("kycModules", JSONArray(listOf("ADDITIONAL_INFO", "PERSONAL_INFO")))
        val main = backend.signedInMain(phone, account)
        // Waits for the signed-in user's credit flow status to load before Start is tapped.
        idleUntil { app.userRepo.getUserInfo()?.creditInfoNewFlow?.status }
        main.findViewById<View>(R.id.tv_start).performClick()
        // The first started activity is the back point screen; once it is opened, the flow starts
        // the form, which is the next started activity.
        openBackPoint(idleUntil { shadowOf(app).nextStartedActivity })
        val opened = idleUntil { shadowOf(app).nextStartedActivity }
        assertEquals(PersonalInfoActivity::class.java.name, opened.component?.className)
        return Robolectric.buildActivity(PersonalInfoActivity::class.java, opened).setup().get()
    }

    /**
     * Looks an item up by field name; fails on the spot if the factory or the name is missing.
     */
    private fun PersonalInfoActivity.item(name: String) = formItemFactory!!.findItemView(name)!!

    /**
     * The item's third child holds its message; null means no message is shown.
     */
    private fun FormItemView.error() = (getChildAt(2) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun aValidFormWithItsSubPageIsSubmittedAndTheFlowGoesOn() {
        val page = openForm("81300000041")
        // The subtitle counts this page as the first of the account's two modules.
        assertEquals("1/2", page.findViewById<com.briretia.core.view.TitleBar>(R.id.tool_bar).subtitle)
        val next = page.findViewById<View>(R.id.tv_next)
        // Next stays disabled while required fields are empty.
        assertFalse(next.isEnabled)

        page.item("FULL_NAME").inputField.setText("Ann Lee")
        page.item("IC_NUMBER").inputField.setText("3171234567890123")
        page.item("EMAIL").inputField.setText("ann@example.com")
        page.item("GENDER").inputField.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        assertEquals(page.getString(R.string.female), page.item("GENDER").text)

        // The emergency contact is filled on the second page, which answers 9001.
        page.item("EMERGENCY_CONTACT").inputField.performClick()
        // The emergency contact opens the second page for a result; the test builds that activity
        // from the same intent and hands its result back itself.
        val second = shadowOf(page).nextStartedActivityForResult
        val sub = Robolectric.buildActivity(SecondPersonalInfoActivity::class.java, second.intent).setup().get()
        sub.formItemFactory!!.findItemView("CONTACT_NAME")!!.inputField.setText("Bo")
        // A number its rule refuses is not handed back.
        sub.formItemFactory!!.findItemView("CONTACT_MOBILE")!!.inputField.setText("12345")
        sub.findViewById<View>(R.id.tv_next).performClick()
        assertFalse(sub.isFinishing)
        // The refused number keeps the sub-page open and shows the mobile rule's message on that
        // item.
        assertEquals(sub.getString(R.string.personal_info_mobile_error), sub.formItemFactory!!.findItemView("CONTACT_MOBILE")!!.error())
        sub.formItemFactory!!.findItemView("CONTACT_MOBILE")!!.inputField.setText("081234567")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the next button's debounce
        sub.findViewById<View>(R.id.tv_next).performClick()
        // The same code is passed back, and the form shows the contact as "name, mobile".
        assertEquals(9001, shadowOf(sub).resultCode)
        shadowOf(page).receiveResult(second.intent, 9001, shadowOf(sub).resultIntent)
        assertEquals("Bo, 081234567", page.item("EMERGENCY_CONTACT").text)

        assertTrue(next.isEnabled)
        while (shadowOf(app).nextStartedActivity != null) Unit // the sub-page's start, already taken above
        next.performClick()
        assertOpened(app, "/path/kyc_offline_web_view")
        // The backend keeps the sent fields under the module name, with gender as "FEMALE" rather
        // than the label shown on the page.
        val sent = backend.state().getJSONObject("users").getJSONObject("+6281300000041")
            .getJSONObject("application").getJSONObject("fields").getJSONObject("ADDITIONAL_INFO")
        assertEquals("FEMALE", sent.getString("GENDER"))
        assertEquals("081234567", sent.getString("CONTACT_MOBILE"))
    }

    @Test
    fun brokenRulesShowTheirMessagesAndARefusedSubmitShowsTheBackendsMessage() {
        val refused = JSONObject().put("submitError", JSONObject().put("code", "KYC_REJECTED").put("message", "Application closed"))
        val page = openForm("81300000042", refused)
        // No message before anything is typed; a field's shows once it is typed in, the rest on Next.
        assertTrue(listOf("FULL_NAME", "IC_NUMBER", "EMAIL", "GENDER", "EMERGENCY_CONTACT").all { page.item(it).error() == null })
        page.item("FULL_NAME").inputField.setText("A")
        // A field's length rule reports as soon as it is typed in; the untouched gender item stays
        // silent.
        assertEquals("Enter 2 to 100 characters", page.item("FULL_NAME").error())
        assertNull(page.item("GENDER").error())
        page.item("IC_NUMBER").inputField.setText("3171")
        page.item("EMAIL").inputField.setText("ann@")
        // Next with broken rules shows a message on every failing item and starts no page.
        page.findViewById<View>(R.id.tv_next).performClick()
        assertEquals(page.getString(R.string.kyc_characters_number_limit), page.item("FULL_NAME").error())
        assertEquals(page.getString(R.string.kyc_personal_info_format_is_invalid_error), page.item("IC_NUMBER").error())
        assertEquals(page.getString(R.string.kyc_personal_info_format_is_invalid_error), page.item("EMAIL").error())
        assertEquals(page.getString(R.string.personal_info_gender_null_tip), page.item("GENDER").error())
        assertEquals(page.getString(R.string.kyc_personal_info_common_field_empty_error), page.item("EMERGENCY_CONTACT").error())
        assertNull(shadowOf(app).nextStartedActivity)

        // Fixed, the form is sent; the backend refuses the application and its message shows.
        page.item("FULL_NAME").inputField.setText("Ann Lee")
        page.item("IC_NUMBER").inputField.setText("3171234567890123")
        page.item("EMAIL").inputField.setText("ann@example.com")
        // Gender and contact are set as text here, skipping the dialog and the sub-page.
        page.item("GENDER").inputField.setText(page.getString(R.string.male))
        page.item("EMERGENCY_CONTACT").inputField.setText("Bo, 081234567")
        // Cleared so that the toast check below sees only what this submit shows.
        ShadowToast.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the next button's debounce
        page.findViewById<View>(R.id.tv_next).performClick()
        idleUntil { ShadowToast.showedToast("Application closed").takeIf { it } }
        // After the refusal the form stays and no next page opens.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
