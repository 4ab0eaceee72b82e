package com.briretia.paylater.moudle.payment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Create payment (/path/bnpl/payment_create_page) for a merchant of the backend stand-in, then pay. */
@RunWith(RobolectricTestRunner::class)
class CreatePaymentTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    private inline fun <reified T : Activity> next(): Intent =
        idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name } }

    /** [phone] signed in by OTP, then the create-payment page of [merchantId] opened by its route. */
    private fun createPage(phone: String, merchantId: String, user: String = ""): CreatePaymentActivity {
        backend.seedUser(JSONObject("""{"phoneNumber": "+62$phone"$user}"""))
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone))
            .setup().get()
        otp.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<View>(R.id.btn_verify).performClick()
        idleUntil { app.globalConfigUtil.getGlobalConfig() }
        ARouter.getInstance().build("/path/bnpl/payment_create_page").withString("merchantId", merchantId).navigation()
        return Robolectric.buildActivity(CreatePaymentActivity::class.java, next<CreatePaymentActivity>()).setup().get()
    }

    private fun CreatePaymentActivity.typeAndNext(amount: String) {
        findViewById<EditText>(R.id.amount).setText(amount)
        findViewById<View>(R.id.btn_next).performClick()
    }

    private fun state(key: String) = backend.state().getJSONObject(key)

    @Test
    fun anAmountTypedForTheMerchantCreatesThePaymentAndPayStarts() {
        backend.post("__stub/pay-merchants", """{"id": "m-shoes", "name": "Shoe Shop"}""")
        val page = createPage("81200000101", "m-shoes")
        assertEquals("Shoe Shop", idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }.toString())

        page.typeAndNext("150000")
        assertEquals("150.000", page.findViewById<EditText>(R.id.amount).text.toString())
        val payment = idleUntil { state("payments").optJSONObject("p-1") }
        assertEquals(150000, payment.getInt("amount"))
        assertEquals("m-shoes", payment.getString("merchantId"))
        // Pay started: the payment intent was checked and the order confirmed with its plan.
        val order = idleUntil { state("orders").optJSONObject("o-1") }
        assertEquals("p-1", order.getString("paymentId"))
        assertEquals("PAY_IN_3", order.getString("productId"))
    }

    @Test
    fun anEmptyAmountCannotGoOnAndOneOutOfRangeIsRefusedWithTheBackendsMessage() {
        backend.post("__stub/pay-merchants", """{"id": "m-cafe", "name": "Cafe", "minAmount": 10000, "maxAmount": 500000}""")
        val page = createPage("81200000102", "m-cafe")
        idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }
        assertFalse(page.findViewById<View>(R.id.btn_next).isEnabled)

        ShadowToast.reset()
        page.typeAndNext("900000")
        assertEquals("The amount must be between 10.000 and 500.000.", idleUntil { ShadowToast.getTextOfLatestToast()?.toString() })
        assertEquals(0, state("payments").length())
    }
}
