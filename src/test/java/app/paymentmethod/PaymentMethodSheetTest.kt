/*
 * Drives the payment-method sheet against the test backend. showSheet signs a user in with two
 * cards, fetches the overdue-repayment methods through PaymentMethodRepo, builds the sheet's
 * arguments from that list and shows it over MainActivity with a listener that records every pick
 * in picks. rows reads the page the sheet shows now, keyed by row text. tap clicks a row and
 * drains the main looper, so the sheet's reaction has run before the next assertion. The tests
 * check that only a usable card reaches the listener and closes the sheet without a tracked
 * cancel, and that a bank chosen on the add-method page is handed on as a method.
 */
package app.paymentmethod

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes
import com.briretia.core.analytics.EventForwarderProvider
import com.briretia.core.analytics.EventTracker
import forward.EventForwarder
import proto.ActionOuterClass
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.PaylaterApp
import com.briretia.paylater.moudle.main.signedInMain
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.paymentMethod.data.PaymentMethodRepo
import com.briretia.paylater.utils.paymentMethod.PaymentMethodDialogType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Serializable

/** The payment-method sheet, shown from a screen with the methods the backend lists; a pick reaches the listener. */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodSheetTest : BackendTest() {
    /**
     * Every value the listener receives, cards and methods alike, in pick order; the assertions
     * compare the whole list, so an extra or repeated callback fails them.
     */
    private val picks = mutableListOf<Any>()
    /**
     * Filled only while forwarder is installed as the tracker's provider, which the first test
     * does after the sheet is shown.
     */
    private val tracked = mutableListOf<ActionOuterClass.Action>()
    /** Held here: the tracker keeps its forwarder only weakly. */
    private val forwarder = EventForwarderProvider { EventForwarder { event, _ -> tracked += event.action } }

    /** Signs [phone] in with two cards (one not usable) and shows the sheet over the main screen. */
    private fun showSheet(phone: String): PaymentMethodDialogFragment {
        // Card c-2 is seeded with isUsable false; it is the "•••• 1111" row the first test taps
        // without result.
        val main: MainActivity = backend.signedInMain(phone, JSONObject("""{"creditStatus":"NORMAL",
            "paymentAssets":[{"id":"c-1","last4":"4242"},{"id":"c-2","last4":"1111","isUsable":false}]}"""))
        val app = RuntimeEnvironment.getApplication() as PaylaterApp
        // first() takes the flow's first emission and runBlocking waits for it, so the sheet is
        // built from the list the backend answers; data is that emission's payload.
        val methods = runBlocking { PaymentMethodRepo(app.apiFactory).fetchPaymentMethods("BNPL", "OVERDUE_REPAYMENT", null).first() }.data
        // The dialog type matches the "OVERDUE_REPAYMENT" scene passed to the fetch above.
        val arguments = PaymentMethodDialogBuilder(PaymentMethodDialogType.OVERDUE_REPAYMENT).setPaymentMethods(methods).build()
        PaymentMethodDialogFragment.show(main.supportFragmentManager, arguments, object : PaymentMethodDialogFragment.PaymentMethodDialogListener {
            override fun onPaymentMethodChosen(paymentMethod: Serializable) { picks += paymentMethod }
            override fun onPaymentAssetChosen(paymentAsset: PaymentAsset, isStripeOrPaysafe: Boolean) { picks += paymentAsset }
        }, null)
        // The sheet is found by its full class name used as tag; idleUntil retries the lookup
        // until it yields the fragment.
        return idleUntil { main.supportFragmentManager.findFragmentByTag(PaymentMethodDialogFragment::class.java.name) as? PaymentMethodDialogFragment }
    }

    /** The rows of the page the sheet shows now, by text. */
    private fun PaymentMethodDialogFragment.rows(): Map<String, View> {
        // The last child of the content frame is taken as the page on top, so after "Add a payment
        // method" the method page is read; the cast gives null until a ViewGroup is there.
        val page = idleUntil { requireView().findViewById<FrameLayout>(R.id.content).let { it.getChildAt(it.childCount - 1) } as? android.view.ViewGroup }
        // A RecyclerView creates no row views until measured and laid out.
        if (page is RecyclerView) {
            // Exactly 1080 pixels wide, height spec 0 (unspecified), so the list measures to the
            // full height of its rows and every row becomes a child.
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            page.layout(0, 0, 1080, page.measuredHeight)
        }
        // Each row must be a TextView or the cast throws; associateBy keeps the last row for a
        // repeated text, so duplicate texts would collapse into one key.
        return (0 until page.childCount).map { page.getChildAt(it) as TextView }.associateBy { it.text.toString() }
    }

    private fun tap(row: View) {
        row.performClick()
        // Runs what the click posted to the main looper, such as a dismissal or page change,
        // before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickingACardHandsItToTheListenerAndClosesTheSheet() {
        val sheet = showSheet("81300000071")
        // Installed after the sheet is shown, so only events from the taps below are recorded.
        EventTracker.setTrackerProvider(forwarder)
        // Both seeded cards, by masked last four digits, plus the row that opens the method page.
        assertEquals(setOf("•••• 4242", "•••• 1111", "Add a payment method"), sheet.rows().keys)
        // A card that cannot be used is not picked.
        tap(sheet.rows().getValue("•••• 1111"))
        // Tapping the unusable card hands nothing to the listener.
        assertEquals(emptyList<Any>(), picks)
        tap(sheet.rows().getValue("•••• 4242"))
        // One entry only, the 4242 card as a usable PaymentAsset.
        assertEquals(listOf(PaymentAsset("4242", true)), picks)
        // The pick removed the sheet from the fragment manager.
        assertFalse(sheet.isAdded)
        // A pick closes the sheet silently: no cancel is tracked.
        assertFalse(ActionOuterClass.Action.ChoosePaymentMethodDialogCancel in tracked)
    }

    @Test
    fun addingABankAccountPicksTheBankOnTheMethodPage() {
        val sheet = showSheet("81300000072")
        tap(sheet.rows().getValue("Add a payment method"))
        // The method page lists a Back row and the two banks, without the card rows.
        assertEquals(setOf("Back", "Bank BCA", "Bank BRI"), sheet.rows().keys)
        tap(sheet.rows().getValue("Back"))
        // Back then reopening checks that the method page can be entered a second time.
        tap(sheet.rows().getValue("Add a payment method"))
        tap(sheet.rows().getValue("Bank BRI"))
        // The bank reaches onPaymentMethodChosen as an EDDA config carrying just the chosen BRI
        // scheme.
        assertEquals(listOf(PaymentMethodConfigInfo("EDDA", true, listOf(PaymentMethodSupportedSchemes("BRI", "Bank BRI")))), picks)
    }
}
