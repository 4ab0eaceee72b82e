package com.briretia.paylater.moudle.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendStandIn
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Seeds [account] as +62[phone], signs it in with the code the backend sent, as the OTP page does,
 * and opens the main screen the sign-in starts.
 */
fun BackendStandIn.signedInMain(phone: String, account: JSONObject): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    seedUser(account.put("phoneNumber", "+62$phone"))
    val otp = Robolectric.buildActivity(
        OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone)
    ).setup().get()
    val code = idleUntil { state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
    otp.findViewById<TextView>(R.id.et_otp).text = code
    otp.findViewById<View>(R.id.btn_verify).performClick()
    val main = idleUntil { shadowOf(otp).nextStartedActivity }
    assertEquals(MainActivity::class.java.name, main.component?.className)
    // The sign-in's own toast, shown once main is started, so that a test's later toast comes after it.
    idleUntil { ShadowToast.showedToast(app.getString(R.string.login_success)).takeIf { it } }
    return Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
}
