/*
 * Tests for linking and unlinking bank accounts and e-wallets, run under Robolectric against the
 * test backend from BackendTest. Each flow first seeds a user and signs them in through the real
 * OTP screen. It then goes through ARouter: unlinking through DeleteQueryActivity, linking through
 * the payment route service and BindBankAccountActivity. The results are checked through the
 * latest toast, Flutter events, activity results and the backend's state JSON ("users", "unlinks",
 * "bindings"). Each test uses its own phone number, so users seeded into the shared backend state
 * stay separate. Started activities are taken from the application's or a host's shadow queue and
 * built by hand.
 */
package com.briretia.payment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.flutter.Flutter
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.R
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.payment.delete.DeleteQueryActivity
import com.briretia.paylater.moudle.paymentService.IPaymentRouteService
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.widget.webview2.Argument
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.briretia.paylater.moudle.paymentMethod.data.PaymentMethodRepo
import com.briretia.payment.bind.ui.BindBankAccountActivity
import kotlinx.coroutines.flow.first
import androidx.core.os.bundleOf
import flutterroute.FlutterPages
import kotlinx.coroutines.runBlocking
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
import paymentsdk.PaymentSdk

@RunWith(RobolectricTestRunner::class)
class BankAccountTest : BackendTest() {
    /**
     * Cast so the tests can reach userRepo and apiFactory.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PaylaterApp

    /** The next screen the app opens that is a [T], started as the app starts it. */
    private inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(
        T::class.java,
        idleUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name } },
    ).setup().get()

    /** [phone]'s account, seeded with [settings] (JSON members), signed in by OTP. */
    private fun signIn(phone: String, settings: String) {
        // settings is spliced in as extra JSON members after phoneNumber; for example,
        // "paymentAssets": [] gives {"phoneNumber": "+62…", "paymentAssets": []}. The number is
        // stored with the +62 prefix.
        backend.seedUser(JSONObject("""{"phoneNumber": "+62$phone", $settings}"""))
        // The OTP screen gets the number without the prefix; the backend keys its records by the
        // prefixed form.
        val otp = Robolectric.buildActivity(OTPVerifyActivity::class.java, Intent(app, OTPVerifyActivity::class.java).putExtra("phone_number", phone))
            .setup().get()
        // optJSONObject returns null until the backend has recorded an OTP for this number, so
        // this waits for the code and then types it in.
        otp.findViewById<TextView>(R.id.et_otp).text = idleUntil { backend.state().getJSONObject("otps").optJSONObject("+62$phone")?.getString("code") }
        otp.findViewById<View>(R.id.btn_verify).performClick()
        // takeIf turns false into null, so idleUntil keeps waiting until the user is logged in.
        idleUntil { app.userRepo.isLoggedIn().takeIf { it } }
    }

    /**
     * getJSONObject and getJSONArray throw if the user or its paymentAssets array is absent.
     */
    private fun assets(phone: String) = backend.state().getJSONObject("users").getJSONObject("+62$phone").getJSONArray("paymentAssets")

    /** Unlinks the bank account: the backend takes the request, the result page polls it until it settles. */
    private fun unlink(phone: String, asset: String): DeleteQueryActivity {
        // The four quotes open a raw string whose text starts with a quote, giving
        // "paymentAssets": [asset] as the only asset.
        signIn(phone, """"paymentAssets": [$asset]""")
        // "ba-1" and "EDDA" must match the id and type of the seeded asset. first() takes only the
        // first emission, and data!! fails the test if the request was not accepted.
        val request = runBlocking { PaymentMethodRepo(app.apiFactory).delPaymentMethod("ba-1", "EDDA").first() }.data!!
        // Cleared so the toast checked afterwards can only come from this unlink.
        ShadowToast.reset()
        ARouter.getInstance().build("/payment/QueryDeleteActivity")
            .withSerializable("QueryDeleteResult", request)
            .withSerializable("PaymentMethodAsset", PaymentAsset(last4 = "6789"))
            .navigation()
        val page = open<DeleteQueryActivity>()
        // Waits, with a longer limit, until the result page finishes, which happens only after
        // polling reaches a settled status.
        idleUntil(15_000) { page.isFinishing.takeIf { it } }
        return page
    }

    @Test
    fun unlinkPollsUntilTheBankIsDoneThenTellsTheApp() {
        val deleted = mutableListOf<Any?>()
        // Registered before the unlink and removed in finally, so a failing flow never leaves the
        // listener behind for later tests.
        val registration = Flutter.registerEventWithData("ASSET_DELETE_SUCCESS") { deleted += it }
        try {
            unlink("81300000001", """{"id": "ba-1", "type": "EDDA", "last4": "6789"}""")
        } finally {
            registration.unregister()
        }
        assertEquals("Bank account ending 6789 unlinked.", ShadowToast.getTextOfLatestToast())
        // Exactly one event is posted, and its payload is an empty map.
        assertEquals(listOf<Any?>(emptyMap<String, String?>()), deleted)
        val unlinks = backend.state().getJSONObject("unlinks")
        // single() fails unless exactly one unlink record has status SUCCESS.
        val unlink = unlinks.keys().asSequence().map { unlinks.getJSONObject(it) }.single { it.getString("status") == "SUCCESS" }
        assertEquals("SUCCESS", unlink.getString("status"))
        // At least two queries show the first poll did not settle and the page kept asking.
        assertTrue(unlink.getInt("queries") >= 2)
        assertEquals(0, assets("81300000001").length())
    }

    @Test
    fun anUnlinkTheBankRefusesSaysSoAndPostsNothing() {
        val deleted = mutableListOf<Any?>()
        val registration = Flutter.registerEventWithData("ASSET_DELETE_SUCCESS") { deleted += it }
        try {
            // "unlinkFails" on the seeded asset makes the backend refuse this unlink.
            unlink("81300000002", """{"id": "ba-1", "type": "EDDA", "last4": "6789", "unlinkFails": true}""")
        } finally {
            registration.unregister()
        }
        assertEquals("Bank account ending 6789 could not be unlinked.", ShadowToast.getTextOfLatestToast())
        assertTrue(deleted.isEmpty())
        // The refused unlink leaves the single asset in place.
        assertEquals(1, assets("81300000002").length())
    }

    private fun routeService() =
        ARouter.getInstance().build("/payment/PaymentBindingService").navigation() as IPaymentRouteService

    @Test
    fun anEWalletIsAddedOnItsWebPageAndAnUnknownTypeOnTheFlutterPaymentMethodPage() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // An E_WALLET request opens a web page; the relative initialUrl is resolved against the
        // backend's base URL, and request code 7 is kept.
        routeService().navigate(host, "E_WALLET", bundleOf("initialUrl" to "wallet/link"), 7, null, null)
        val web = idleUntil { shadowOf(host).nextStartedActivityForResult }
        assertEquals(DefaultWebViewActivity::class.java.name, web.intent.component?.className)
        assertEquals(7, web.requestCode)
        val arguments = web.intent.getSerializableExtra("arguments") as Argument
        assertEquals(backend.baseUrl + "wallet/link", arguments.loadURL)
        // The page opens with the "HIDE_NAVIGATION" theme.
        assertEquals("HIDE_NAVIGATION", arguments.uiTheme)

        // The home tab's Start for a user without a payment method (NoMerchantHomeFragment).
        routeService().onDirectPaymentRouter(bundleOf("showProgressBar" to true))
        val page = FlutterPages.opened.last()
        assertEquals("/path/kyc/payment_method", page.path)
        assertEquals(mapOf("showProgressBar" to true), page.extras["extra"])
    }

    /** Signs in, has the route service open the bank-account page with the methods the backend offers, and picks the first bank. */
    private fun linkBankAccount(phone: String, settings: String): BindBankAccountActivity {
        signIn(phone, settings)
        // Fetches the methods the backend offers for "BNPL"/"BINDING" and passes them on under
        // "PAYMENT_METHOD_LIST"; data may be null.
        val methods = runBlocking { PaymentMethodRepo(app.apiFactory).fetchPaymentMethods("BNPL", "BINDING", null).first() }.data
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        routeService().navigate(host, "EDDA", bundleOf("PAYMENT_METHOD_LIST" to methods), 9, null, null)
        val request = idleUntil { shadowOf(host).nextStartedActivityForResult }
        // The bank page is built from the intent the host started for result (request code 9).
        val page = Robolectric.buildActivity(BindBankAccountActivity::class.java, request.intent).setup().get()
        val list = page.findViewById<RecyclerView>(com.briretia.payment.R.id.list)
        // Waits until the list has laid out its first row.
        val first = idleUntil { list.findViewHolderForAdapterPosition(0)?.itemView }
        // The row text is checked so the click below is known to pick the expected bank.
        assertEquals("Bank BCA", (first as TextView).text.toString())
        ShadowToast.reset()
        first.performClick()
        // Waits, with the longest limit here, for approval and then polling of the binding to
        // finish the page.
        idleUntil(20_000) { page.isFinishing.takeIf { it } }
        return page
    }

    @Test
    fun aBankAccountIsLinkedOnceTheBankApprovesAndTheBindingSettles() {
        val page = linkBankAccount("81300000003", """"paymentAssets": []""")
        assertEquals("Bank account linked.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The result intent carries the linked PaymentAsset under "PAYMENT_ASSET".
        assertEquals("6789", (shadowOf(page).resultIntent.getSerializableExtra("PAYMENT_ASSET") as PaymentAsset).last4)
        val state = backend.state()
        val userId = state.getJSONObject("users").getJSONObject("+6281300000003").getString("userId")
        val bindings = state.getJSONObject("bindings")
        // Bindings are matched by the backend's userId for this user; single() fails unless
        // exactly one exists.
        val binding = bindings.keys().asSequence().map { bindings.getJSONObject(it) }.single { it.getString("userId") == userId }
        assertEquals("SUCCESS", binding.getString("status"))
        assertEquals("BCA", binding.getString("bank"))
        // At least two queries show the binding was polled before it settled.
        assertTrue(binding.getInt("queries") >= 2)
        assertEquals(1, assets("81300000003").length())
    }

    @Test
    fun aBindingTheBankRefusesShowsTheBackendsMessage() {
        // "eddaBindingFails" makes the backend refuse the binding; the toast then shows the
        // backend's own message.
        linkBankAccount("81300000004", """"eddaBindingFails": true""")
        assertEquals("Your bank could not link this account.", ShadowToast.getTextOfLatestToast())
        // optJSONArray with ?: 0 counts a missing array as no assets.
        assertEquals(0, backend.state().getJSONObject("users").getJSONObject("+6281300000004").optJSONArray("paymentAssets")?.length() ?: 0)
    }

    @Test
    fun paymentSdkIsSetUpWhenItsServiceIsFirstAskedFor() {
        // Asking ARouter for the provider is enough; its set-up runs when it is first created.
        ARouter.getInstance().build("/payment/PaymentLibraryInitService").navigation()
        // ARouter keeps a provider for the whole JVM: it was set up with the application it first ran in.
        assertTrue(PaymentSdk.context is PaylaterApp)
        assertTrue(PaymentSdk.application is PaylaterApp)
    }
}
