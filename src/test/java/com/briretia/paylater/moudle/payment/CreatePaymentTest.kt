/*
 * Signs a user in by OTP against the test backend, opens the create-payment page through its
 * ARouter route for a merchant posted to the backend, types an amount and follows the payment to
 * its end. The tests cover a plain payment, a 3DS form that is approved or declined, a payment
 * passcode step, and the amount checks. The backend's state links payments to orders by paymentId,
 * and ordersOf and orderFor join the two to find the orders a merchant's payment produced. Before
 * each test, ARouter's provider cache is cleared so that its services are created for the current
 * application.
 */
package com.briretia.paylater.moudle.payment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity
import com.briretia.paylater.moudle.payment.result.NewPaymentSuccessActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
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

    /** ARouter keeps the services it created for the JVM; each test's application makes its own (with its own session). */
    @Before
    fun forgetServicesOfEarlierApplications() {
        (Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("providers")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Drains started activities until one targets T and discards the others; if none has been
     * started yet it yields null and idleUntil keeps waiting, so any skipped intent is lost.
     */
    private inline fun <reified T : Activity> next(): Intent =
        idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name } }

    /** [phone] signed in by OTP, then the create-payment page of [merchantId] opened by its route. */
    private fun createPage(phone: String, merchantId: String, user: String = ""): CreatePaymentActivity {
        // user is spliced raw into the JSON after the phone number, so it must begin with a comma,
        // as in the passcode test's argument.
        backend.seedUser(JSONObject("""{"phoneNumber": "+62$phone"$user}"""))
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone))
            .setup().get()
        otp.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<View>(R.id.btn_verify).performClick()
        // Waits for the global config before navigating; the page's amount filter comes from it.
        idleUntil { app.globalConfigUtil.getGlobalConfig() }
        // navigation() starts the page through the application; next picks up its intent, and the
        // page is built from that intent.
        ARouter.getInstance().build("/path/bnpl/payment_create_page").withString("merchantId", merchantId).navigation()
        return Robolectric.buildActivity(CreatePaymentActivity::class.java, next<CreatePaymentActivity>()).setup().get()
    }

    private fun CreatePaymentActivity.typeAndNext(amount: String) {
        findViewById<EditText>(R.id.amount).setText(amount)
        findViewById<View>(R.id.btn_next).performClick()
    }

    private fun state(key: String) = backend.state().getJSONObject(key)

    /** The stand-in's entries of [key] whose [field] is [value]. */
    private fun entries(key: String, field: String, value: String): List<JSONObject> =
        state(key).let { all -> all.keys().asSequence().map { all.getJSONObject(it) }.filter { it.optString(field) == value }.toList() }

    /**
     * Finds the merchant's payments, then the orders pointing at each payment's paymentId; a
     * merchant with no payment gives an empty list.
     */
    private fun ordersOf(merchantId: String): List<JSONObject> =
        entries("payments", "merchantId", merchantId).flatMap { entries("orders", "paymentId", it.getString("paymentId")) }

    /**
     * Keeps waiting until exactly one order exists; zero orders or more than one both keep it
     * waiting.
     */
    private fun orderFor(merchantId: String): JSONObject = idleUntil { ordersOf(merchantId).singleOrNull() }

    @Test
    fun anAmountTypedForTheMerchantCreatesThePaymentAndPayStarts() {
        backend.post("__stub/pay-merchants", """{"id": "m-shoes", "name": "Shoe Shop"}""")
        val page = createPage("81200000101", "m-shoes")
        assertEquals("Shoe Shop", idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }.toString())

        page.typeAndNext("150000")
        // The field shows the amount grouped with dots, so 150000 appears as 150.000, while the
        // payment stores the plain number 150000.
        assertEquals("150.000", page.findViewById<EditText>(R.id.amount).text.toString())
        val payment = idleUntil { entries("payments", "merchantId", "m-shoes").singleOrNull() }
        assertEquals(150000, payment.getInt("amount"))
        // Pay started: the payment intent was checked and the order confirmed with its plan.
        val order = orderFor("m-shoes")
        assertEquals(payment.getString("paymentId"), order.getString("paymentId"))
        assertEquals("PAY_IN_3", order.getString("productId"))
    }

    @Test
    fun payRunsTheBanks3dsFormAndEndsOnTheSuccessPageWithTheOrderRows() {
        backend.post("__stub/pay-merchants", """{"id": "m-bags", "name": "Bag Store", "threeDs": "APPROVED"}""")
        val page = createPage("81200000103", "m-bags")
        idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }
        page.typeAndNext("250000")

        // next skips any other intents started on the way before the success page.
        val success = Robolectric.buildActivity(NewPaymentSuccessActivity::class.java, next<NewPaymentSuccessActivity>()).setup().get()
        // The order was pending on its 3DS form; the bank approved it and the placement came back paid.
        val order = orderFor("m-bags")
        assertEquals("SUCCESS", order.getString("status"))
        assertEquals("Purchase successful", success.findViewById<TextView>(R.id.tv_title).text.toString())
        val rows = success.findViewById<ViewGroup>(R.id.orders_state_container).children
            .mapNotNull { it.findViewById<TextView>(R.id.row_value)?.text?.toString() }.toList()
        // The rows are the merchant name, the order id, and the amount 250000 formatted as
        // Rp250.000.
        assertEquals(listOf("Bag Store", order.getString("id"), "Rp250.000"), rows)
    }

    @Test
    fun theBackendsPaymentPasscodeStepRefusesAWrongPasscodeAndPaysWithTheRightOne() {
        backend.post("__stub/pay-merchants", """{"id": "m-phones", "name": "Phone Store"}""")
        // Gives this user a payment passcode; this test expects the backend to add the passcode
        // step before the order.
        val page = createPage("81200000105", "m-phones", """, "paymentPasscode": "246810"""")
        idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }
        page.typeAndNext("99000")

        val passcode = Robolectric.buildActivity(ChallengePaymentPasscodeActivity::class.java, next<ChallengePaymentPasscodeActivity>()).setup().get()
        passcode.findViewById<TextView>(R.id.passcode).text = "000000"
        val error = passcode.findViewById<TextView>(R.id.tv_error)
        assertEquals("The payment passcode is incorrect. 2 attempts left.", idleUntil { error.text.toString().takeIf { error.visibility == View.VISIBLE } })
        // No order exists while the passcode is wrong; the order appears only after the right one
        // is entered.
        assertEquals(emptyList<JSONObject>(), ordersOf("m-phones"))

        passcode.findViewById<TextView>(R.id.passcode).text = "246810"
        // Only waits for the success page to be started; the page is not built.
        next<NewPaymentSuccessActivity>()
        assertEquals("SUCCESS", orderFor("m-phones").getString("status"))
    }

    @Test
    fun aDeclined3dsShowsThePaymentFailedMessage() {
        backend.post("__stub/pay-merchants", """{"id": "m-toys", "name": "Toy Store", "threeDs": "DECLINED"}""")
        val page = createPage("81200000104", "m-toys")
        idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }
        page.typeAndNext("50000")
        // With DECLINED set on the merchant, the 3DS form ends declined, the app shows this toast,
        // and the order is FAILED.
        idleUntil { ShadowToast.showedToast("Payment failed").takeIf { it } }
        assertEquals("FAILED", orderFor("m-toys").getString("status"))
    }

    @Test
    fun anEmptyAmountCannotGoOnAndOneOutOfRangeIsRefusedWithTheBackendsMessage() {
        backend.post("__stub/pay-merchants", """{"id": "m-cafe", "name": "Cafe", "minAmount": 10000, "maxAmount": 500000}""")
        val page = createPage("81200000102", "m-cafe")
        idleUntil { page.findViewById<TextView>(R.id.tv_merchant_name).text.takeIf { it.isNotEmpty() } }
        // Next stays disabled while the amount is empty.
        assertFalse(page.findViewById<View>(R.id.btn_next).isEnabled)
        // The app config's amount filter drops what is not a digit.
        page.findViewById<EditText>(R.id.amount).setText("5x0")
        // 5x0 becomes 50: the x is dropped and the digits keep their order.
        assertEquals("50", page.findViewById<EditText>(R.id.amount).text.toString())

        page.typeAndNext("900000")
        // 900000 is above maxAmount 500000, so the backend refuses it with its bounds shown as
        // 10.000 and 500.000, and no payment is created.
        idleUntil { ShadowToast.showedToast("The amount must be between 10.000 and 500.000.").takeIf { it } }
        assertEquals(emptyList<JSONObject>(), entries("payments", "merchantId", "m-cafe"))
    }
}
