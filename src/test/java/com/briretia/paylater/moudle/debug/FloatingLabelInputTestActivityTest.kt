/*
 * Tests the debug screen of floating-label inputs by clicking its buttons and reading what it
 * shows. Validate-all is tried with every field empty, then with each field filled as its
 * validator accepts. The manual-error buttons are tried on the email input, and one switch is
 * toggled and the status line read back.
 */
package com.briretia.paylater.moudle.debug

import android.widget.EditText
import android.widget.TextView
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.widget.AtomeSwitch
import com.briretia.paylater.widget.FloatingLabelInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The debug screen of the floating-label inputs (nothing in the app opens it). */
@RunWith(RobolectricTestRunner::class)
class FloatingLabelInputTestActivityTest : BackendTest() {
    @Test
    fun validatesEveryInputAndShowsTheSwitches() {
        val screen = Robolectric.buildActivity(FloatingLabelInputTestActivity::class.java).setup().get()
        fun input(id: Int) = screen.findViewById<FloatingLabelInput>(id)
        // The error text is read as the input's child at index 2, while the EditText used below is
        // the child at index 1.
        fun error(id: Int) = (input(id).getChildAt(2) as TextView).text?.toString()

        // Empty fields: the first validator refuses and the toast says so.
        screen.findViewById<TextView>(R.id.btn_validate_all).performClick()
        assertEquals("Some fields have errors", ShadowToast.getTextOfLatestToast())
        assertEquals("Card number is required", error(R.id.input_card_number))

        // Each field as its validator wants it: all valid.
        listOf(
            R.id.input_card_number to "4111 1111 1111 1111", R.id.input_card_name to "Ana", R.id.input_expiry to "12/29",
            R.id.input_cvv to "123", R.id.input_phone to "81234567", R.id.input_email to "ana@example.com",
        ).forEach { (id, text) -> (input(id).getChildAt(1) as EditText).setText(text) }
        screen.findViewById<TextView>(R.id.btn_validate_all).performClick()
        assertEquals("All fields valid \u2713", ShadowToast.getTextOfLatestToast())

        // The manual error sits on the email input until cleared.
        screen.findViewById<TextView>(R.id.btn_set_error).performClick()
        assertEquals("This is a manual server error", error(R.id.input_email))
        screen.findViewById<TextView>(R.id.btn_clear_error).performClick()
        // Once cleared, the error text may be null or empty, and orEmpty accepts both.
        assertEquals("", error(R.id.input_email).orEmpty())

        // Clicking the auto-payment switch turns it on, and the status line reports all three
        // switches with only auto_payment changed.
        screen.findViewById<AtomeSwitch>(R.id.switch_auto_payment).performClick()
        assertEquals(
            "Status: notification=OFF, auto_payment=ON, non_closeable=OFF",
            screen.findViewById<TextView>(R.id.tv_switch_status).text.toString()
        )
    }
}
