/*
 * Drives the sign-in up to a captcha challenge and checks how each kind of captcha ends. signIn
 * seeds an account whose sign-in asks for the given captcha, opens the login from the guide, ticks
 * the first two of three checkboxes, types the number and submits; the login then starts a captcha
 * page for a result. Each test builds that page itself, solves or dismisses it, and hands its
 * result back to the login. The login should then open the OTP screen for the number without its
 * leading 0.
 */
package com.briretia.paylater.challenge

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import com.briretia.commonbiz.mvvm.base.PROCESS_REQUEST_CODE
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.challenge.captch.ChallengeCaptchaActivity
import com.briretia.paylater.challenge.captch.cf.ChallengeCaptchaCfActivity
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.login.ui.LoginActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment
import databinding.DialogWebViewBinding
import databinding.FragmentLoginBinding
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptchaChallengeTest : BackendTest() {
    /** The latest screen [from] started, once it is a [type]; Robolectric records one list for all. */
    private fun started(from: Activity, type: Class<*>) =
        idleUntil { shadowOf(from).peekNextStartedActivityForResult()?.takeIf { it.intent.component?.className == type.name } }

    /**
     * Robolectric does not launch started activities, so the login is built from the intent the
     * guide's start button sent.
     */
    private fun openLogin(): LoginActivity {
        val guide = Robolectric.buildActivity(NewHomeGuideActivity::class.java).setup().get()
        guide.findViewById<TextView>(R.id.guide_start).performClick()
        return Robolectric.buildActivity(LoginActivity::class.java, started(guide, LoginActivity::class.java).intent).setup().get()
    }

    /** Drags the captcha's slider from its start to [fraction] of its track and lets go. */
    private fun SeekBar.slide(fraction: Float) {
        // Target x on the track: for example, paddingLeft 10, paddingRight 10 and width 220 give a
        // 200 px track, and fraction 0.6 puts x at 10 + 120 = 130.
        val x = paddingLeft + (width - paddingLeft - paddingRight) * fraction
        // Down at the track's start, a move to x, then up at x, all at half height, so the seek
        // bar sees one drag ending at the given fraction.
        listOf(MotionEvent.ACTION_DOWN to paddingLeft.toFloat(), MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x).forEach { (action, at) ->
            onTouchEvent(MotionEvent.obtain(0, 0, action, at, height / 2f, 0))
        }
        // Runs whatever the release posted, such as a reset or the page finishing, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the sign-in of an account whose sign-in asks for [captcha], and submits its number. */
    private fun signIn(captcha: String): LoginActivity {
        // The account's number is the typed 081234567891 with +62 in place of the leading 0.
        backend.seedUser(JSONObject().put("phoneNumber", "+6281234567891").put("loginCaptcha", captcha))
        val login = openLogin()
        // The form is the login's first fragment, read once its view exists.
        val form = idleUntil { login.supportFragmentManager.fragments.firstOrNull()?.view?.let { FragmentLoginBinding(it) } }
        // The checkbox row fills in asynchronously, so this waits for all three boxes; after
        // ticking two and typing the number, it waits for submit to become enabled.
        idleUntil { form.cl2.childCount.takeIf { it == 3 } }
        (0..1).forEach { (form.cl2.getChildAt(it) as CheckBox).isChecked = true }
        form.etPhone.getEditTextView().setText("081234567891")
        idleUntil { form.btnSubmit.isEnabled.takeIf { it } }
        form.btnSubmit.performClick()
        return login
    }

    @Test
    fun signInGoesOnAfterTheSlideCaptchaIsSolved() {
        val login = signIn("IVS_CAPTCHA_SM")

        val request = started(login, ChallengeCaptchaActivity::class.java)
        // The captcha is started for a result with PROCESS_REQUEST_CODE, the request the login
        // later gets the answer for.
        assertEquals(PROCESS_REQUEST_CODE, request.requestCode)
        val page = Robolectric.buildActivity(ChallengeCaptchaActivity::class.java, request.intent).setup().get()
        // The slider is the only SeekBar directly inside the first child of captcha_container.
        val slider = (page.findViewById<ViewGroup>(R.id.captcha_container).getChildAt(0) as ViewGroup)
            .children.filterIsInstance<SeekBar>().single()

        // A 60% slide is not a solve: the page stays open and the slider returns to 0.
        slider.slide(0.6f)
        assertFalse(page.isFinishing)
        assertEquals(0, slider.progress)

        // A full slide solves it: the page finishes with RESULT_OK and names the captcha type in
        // its result.
        slider.slide(1f)
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val result = shadowOf(page).resultIntent
        assertEquals("IVS_CAPTCHA_SM", result.getStringExtra("key_challenge_captcha_type"))

        // Hands the page's result to the login as the system would; the login then starts the OTP
        // screen.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result)
        assertEquals("81234567891", started(login, OTPVerifyActivity::class.java).intent.getStringExtra("phone_number"))
    }

    /** The web captcha's page in its sheet: the URL it loads, and the sheet's dialog. */
    private fun openCfCaptcha(login: LoginActivity): Pair<ChallengeCaptchaCfActivity, DefaultWebViewDialogFragment> {
        val request = started(login, ChallengeCaptchaCfActivity::class.java)
        val page = Robolectric.buildActivity(ChallengeCaptchaCfActivity::class.java, request.intent).setup().get()
        // The web page sits in a dialog fragment added after the activity starts, so this waits
        // until the fragment has a view.
        val sheet = idleUntil { page.supportFragmentManager.fragments.filterIsInstance<DefaultWebViewDialogFragment>().firstOrNull()?.takeIf { it.view != null } }
        val url = shadowOf(DialogWebViewBinding(sheet.requireView()).webView.webView!!).lastLoadedUrl
        // The URL is the base URL's id/captcha/cf path, keyed by this device's id.
        assertEquals(AppEnv.getBaseUrl() + "id/captcha/cf?uniqueKey=" + DeviceInfoUtils.getDeviceId(), url)
        return page to sheet
    }

    @Test
    fun signInGoesOnWithTheWebCaptchasToken() {
        val login = signIn("IVS_CAPTCHA_CF")
        val (page, sheet) = openCfCaptcha(login)

        // The page's answer: its bridge close with the token.
        DialogWebViewBinding(sheet.requireView()).webView.webView!!.dispatch("close", """{"token":"cf-token-1"}""")
        // The bridge's close call with a token ends the page with RESULT_OK, carrying both the
        // token and the captcha type.
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        val result = shadowOf(page).resultIntent
        assertEquals("cf-token-1", result.getStringExtra("key_challenge_captcha_token"))
        assertEquals("IVS_CAPTCHA_CF", result.getStringExtra("key_challenge_captcha_type"))

        // The request is read again here; started peeks at the list rather than taking from it, so
        // it still finds the same request.
        shadowOf(login).receiveResult(started(login, ChallengeCaptchaCfActivity::class.java).intent, Activity.RESULT_OK, result)
        assertEquals("81234567891", started(login, OTPVerifyActivity::class.java).intent.getStringExtra("phone_number"))
    }

    @Test
    fun closingTheWebCaptchaWithoutATokenEndsTheCaptchaNotPassed() {
        val (page, sheet) = openCfCaptcha(signIn("IVS_CAPTCHA_CF"))
        // A back-key release on the sheet's dialog closes it without any token.
        sheet.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleUntil { page.isFinishing.takeIf { it } }
        // The page then finishes by itself with a result other than RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }
}
