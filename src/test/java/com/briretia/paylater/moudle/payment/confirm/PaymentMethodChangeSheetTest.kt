/*
 * Drives PaymentMethodChangeSheet inside a bare FragmentActivity and counts every result it posts
 * under "request_key". Each test shows the sheet through its static show, idles the main looper so
 * the fragment commit runs, and then reads the sheet back by tag. A null lookup means the sheet
 * had already closed before the test could see it.
 */
package com.briretia.paylater.moudle.payment.confirm

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The sheet that explains a confirm-page payment method: its texts for PC and USER_CARD, and the
 * "request_key" result it sends whenever it closes (nothing in the app opens it).
 */
@RunWith(RobolectricTestRunner::class)
class PaymentMethodChangeSheetTest : BackendTest() {
    private lateinit var fm: FragmentManager
    private var closed = 0

    @Before
    fun openHost() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fm = activity.supportFragmentManager
        // The listener is tied to the activity, which setup() has already resumed, so every close
        // is counted in closed at once. Tests compare closed with the number of times the sheet
        // has closed so far.
        fm.setFragmentResultListener("request_key", activity) { _, _ -> closed++ }
    }

    /**
     * Returns null when the sheet is no longer in the manager after the looper has run, as happens
     * for a method type the sheet does not explain.
     */
    private fun show(type: String, tenor: Int): PaymentMethodChangeSheet? {
        PaymentMethodChangeSheet.show(type, tenor, fm)
        shadowOf(Looper.getMainLooper()).idle()
        return fm.findFragmentByTag("PaymentMethodChangeSheet") as PaymentMethodChangeSheet?
    }

    private fun PaymentMethodChangeSheet.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun explainsTheMethodWithItsTenorAndReportsTheButton() {
        val sheet = show("PC", 3)!!
        assertEquals("Pay at a convenience store", sheet.text(R.id.tv_title))
        assertEquals("Pay each of your 3 instalments in cash at a convenience store counter.", sheet.text(R.id.tv_content))
        assertEquals(0, closed)

        // The confirm button both posts the result and removes the sheet; the same manager then
        // takes a second sheet for the card method.
        sheet.requireView().findViewById<TextView>(R.id.btn_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closed)
        assertNull(fm.findFragmentByTag("PaymentMethodChangeSheet"))

        val card = show("USER_CARD", 6)!!
        assertEquals("Pay by card", card.text(R.id.tv_title))
        assertEquals("Each of your 6 instalments is charged to your card on its due date.", card.text(R.id.tv_content))
    }

    @Test
    fun anotherMethodClosesAtOnceAndStillReports() {
        assertNull(show("OTC", 3))
        assertEquals(1, closed)
    }
}
