/*
 * Drives the KTP photo page and the selfie page against the BackendStandIn server: the pages are
 * opened by route from a signed-in main screen, their buttons are clicked, and the main looper
 * runs through idleUntil until the backend has answered. open seeds and signs in an account whose
 * KYC modules hold only the step under test, routes to the page with the arguments it expects, and
 * builds the activity that was started. takePictures clicks the shutter until the page moves on,
 * and each test ends by reading what the server recorded: the photo's fields, the submitted
 * modules, or that no application exists.
 */
package com.briretia.moudle.credit

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.moudle.credit.activity.TakeKtpActivity
import com.briretia.moudle.credit.activity.TakeSelfieActivity
import com.briretia.moudle.credit.fragment.KtpCameraFragment
import com.briretia.moudle.credit.fragment.KtpConfirmFragment
import com.briretia.moudle.credit.fragment.KtpGuideFragment
import com.briretia.moudle.credit.fragment.SelfieCameraFragment
import com.briretia.moudle.credit.fragment.SelfieConfirmFragment
import com.briretia.moudle.credit.fragment.SelfieGuideFragment
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.signedInMain
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The KTP capture and the selfie holding the KTP, opened by their routes as a page opens them. */
@RunWith(RobolectricTestRunner::class)
class KtpCaptureTest : BackendTest() {
    /**
     * Sixteen digits, which the confirm page accepts; it is seeded as the account's icNumber, and
     * the first test expects it back in the NIK field.
     */
    private val nik = "3171234567890001"

    /** Signs [account] in and opens [route] from the main screen with the application's arguments (this step's [module]). */
    private fun <A : FragmentActivity> open(route: String, type: Class<A>, phone: String, module: String, account: JSONObject = JSONObject()): A {
        // Granted on the application before the page is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // JSONObject.put returns the same object, so the caller's account gets icNumber, fullName
        // and a kycModules list holding only this step; any other keys in it, such as submitError,
        // go to the server with them.
        val main = backend.signedInMain(phone, account.put("icNumber", nik).put("fullName", "Budi Santoso").put("kycModules", JSONArray(listOf(module))))
        val args = Bundle().apply {
            putSerializable("user_info_for_bury_point", UserInfoForBuryPoint(type = "BNPL", businessLine = "BNPL"))
            putSerializable("credit_application_module", arrayListOf(CreditApplicationModule(module = module)))
        }
        // Under Robolectric, navigation only records the started intent; idleUntil polls for it,
        // and the class check makes a wrong route fail here instead of in a later wait.
        ARouter.getInstance().build(route).with(args).navigation(main)
        val intent = idleUntil { shadowOf(main).nextStartedActivity }
        assertEquals(type.name, intent.component?.className)
        // Clears toasts left over from the main screen, so later toast reads only see this page's.
        ShadowToast.reset()
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun FragmentActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.content)

    /**
     * While another fragment type is showing, as? gives null, so idleUntil keeps stepping until an
     * F appears or the 30 s timeout throws.
     */
    private inline fun <reified F : Fragment> FragmentActivity.await(): F = idleUntil { shown() as? F }

    /** Takes pictures until one gets past the face check (the stand-in camera's photo has no face: the third one). */
    private inline fun <reified C : Fragment> FragmentActivity.takePictures(): List<String?> = (1..3).map {
        // The camera is looked up again on each round, because a refused upload puts a new camera
        // fragment in place.
        val camera = await<C>()
        camera.view!!.findViewById<View>(R.id.iv_take_picture).performClick()
        // On the first two rounds, the test waits for the toast and resets it so that the next
        // round waits for a new one; the returned list is then, for example, [faceless, faceless,
        // null].
        if (it < 3) return@map idleUntil { ShadowToast.getTextOfLatestToast()?.also { ShadowToast.reset() } }
        idleUntil { shown().takeIf { f -> f !== camera } } // the next page, or a new camera after a refused upload
        null
    }

    /**
     * The server keys users by "+62" plus the phone, so "81300000301" is read under
     * "+6281300000301".
     */
    private fun application(phone: String): JSONObject =
        backend.state().getJSONObject("users").getJSONObject("+62$phone").getJSONObject("application")

    @Test
    fun ktpPhotoIsReadByTheBackendEditedAndSubmitted() {
        val page = open("/ktp/TakeKtpActivity", TakeKtpActivity::class.java, "81300000301", "OCR")
        page.await<KtpGuideFragment>().view!!.findViewById<View>(R.id.btn_continue).performClick()
        val faceless = page.getString(R.string.face_detection_failed)
        assertEquals(listOf(faceless, faceless, null), page.takePictures<KtpCameraFragment>())

        // The backend's reading of the card fills the form; a NIK that is not 16 digits is refused on the page.
        val confirm = page.await<KtpConfirmFragment>().view!!
        val nikField = confirm.findViewById<EditText>(R.id.et_nik)
        // An empty NIK field maps to null so idleUntil keeps waiting until the backend's reading
        // has filled it, and then the name is read beside it.
        assertEquals(nik to "Budi Santoso", idleUntil { nikField.text.toString().ifEmpty { null } } to confirm.findViewById<EditText>(R.id.et_name).text.toString())
        // Six digits are short of sixteen, so the click shows error_nik and the page stays open.
        nikField.setText("317123")
        confirm.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(View.VISIBLE, confirm.findViewById<View>(R.id.error_nik).visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the button's debounce
        nikField.setText("3171234567890002")
        confirm.findViewById<EditText>(R.id.et_name).setText("Budi S")
        confirm.findViewById<View>(R.id.btn_submit).performClick()
        // Finishing with RESULT_OK shows that the edited values went through; the server's record
        // must then hold the edited NIK and name, not the ones it read from the card.
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val photo = application("81300000301").getJSONObject("photos").getJSONObject("OCR")
        assertEquals("3171234567890002" to "Budi S", photo.getString("idNumber") to photo.getString("fullName"))
        assertTrue(photo.getString("path").endsWith("/1.jpg"))
    }

    @Test
    fun selfieHoldingTheKtpIsUploadedAndSubmitted() {
        val page = open("/ktp/TakeSelfieActivity", TakeSelfieActivity::class.java, "81300000302", "KTP_HOLDING")
        page.await<SelfieGuideFragment>().view!!.findViewById<View>(R.id.btn_continue).performClick()
        page.takePictures<SelfieCameraFragment>()
        val submit = page.await<SelfieConfirmFragment>().view!!.findViewById<View>(R.id.tv_submit)
        // The submit view starts disabled, and the wait lasts until the page enables it.
        idleUntil { submit.isEnabled.takeIf { it } }
        submit.performClick()
        idleUntil { page.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The JSON array is turned into a list so that it can be compared in one assertion;
        // KTP_HOLDING must be the only module submitted.
        assertEquals(listOf("KTP_HOLDING"), application("81300000302").getJSONArray("submitted").let { a -> List(a.length()) { a.getString(it) } })
    }

    @Test
    fun aRefusedKtpStaysOnTheConfirmPageWithTheBackendsMessage() {
        // Seeded as the account's submitError, so the server answers the KTP submit with this code
        // and message.
        val refusal = JSONObject().put("code", "IC_NUMBER_ERROR_BY_OCR").put("message", "The NIK does not match the KTP")
        val page = open("/ktp/TakeKtpActivity", TakeKtpActivity::class.java, "81300000303", "OCR", JSONObject().put("submitError", refusal))
        page.await<KtpGuideFragment>().view!!.findViewById<View>(R.id.btn_continue).performClick()
        page.takePictures<KtpCameraFragment>()
        val confirm = page.await<KtpConfirmFragment>().view!!
        // The test waits for the button to be enabled before it clicks; the click yields the
        // refusal toast, the page stays open, and no application is stored for the user.
        idleUntil { confirm.findViewById<View>(R.id.btn_submit).takeIf { it.isEnabled } }!!.performClick()
        idleUntil { ShadowToast.showedToast("The NIK does not match the KTP").takeIf { it } }
        assertFalse(page.isFinishing)
        assertFalse(backend.state().getJSONObject("users").getJSONObject("+6281300000303").has("application"))
    }

    @Test
    fun anUploadTheBackendRefusesShowsTheFailureAndReopensTheCamera() {
        // Opened before any sign-in: the backend refuses the upload (no session).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A bare FragmentActivity is the host and nobody signs in, so the upload has no session.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ARouter.getInstance().build("/ktp/TakeKtpActivity").navigation(host)
        val page = Robolectric.buildActivity(TakeKtpActivity::class.java, idleUntil { shadowOf(host).nextStartedActivity }).setup().get()
        ShadowToast.reset()
        page.await<KtpGuideFragment>().view!!.findViewById<View>(R.id.btn_continue).performClick()
        // The third round's wait is met by the new camera fragment, because the upload is refused;
        // the test then expects the failure toast and a camera page again.
        page.takePictures<KtpCameraFragment>()
        idleUntil { ShadowToast.showedToast(page.getString(R.string.failed_to_upload_photo)).takeIf { it } }
        page.await<KtpCameraFragment>()
    }
}
