/*
 * Debug screen that wires six floating-label inputs to their validators and three switches to a
 * status line. Each input gets its own Validator instance. Buttons then force an error message
 * onto the email input, clear that error, or validate every input and report the combined outcome
 * in a toast. All three switches share one local function, which rebuilds the status text from
 * their checked states whenever any of them changes. Validators are attached in onCreate before
 * any button listener can fire, so validateAll always sees them in place.
 */
package com.briretia.paylater.moudle.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.briretia.commonbiz.R
import com.briretia.paylater.widget.AtomeSwitch
import com.briretia.paylater.widget.FloatingLabelInput

class FloatingLabelInputTestActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts this screen with a plain explicit intent that carries no extras.
         */
        fun launch(context: Context) =
            context.startActivity(Intent(context, FloatingLabelInputTestActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_floating_label_test)

        val cardNumber = findViewById<FloatingLabelInput>(R.id.input_card_number)
        val cardName = findViewById<FloatingLabelInput>(R.id.input_card_name)
        val expiry = findViewById<FloatingLabelInput>(R.id.input_expiry)
        val cvv = findViewById<FloatingLabelInput>(R.id.input_cvv)
        val phone = findViewById<FloatingLabelInput>(R.id.input_phone)
        val email = findViewById<FloatingLabelInput>(R.id.input_email)

        cardNumber.setValidator(CardNumberValidator())
        cardName.setValidator(CardNameValidator())
        expiry.setValidator(ExpiryDateValidator())
        cvv.setValidator(CvvValidator())
        phone.setValidator(PhoneValidator())
        email.setValidator(EmailValidator())

        // The manual set and clear buttons act only on the email input.
        findViewById<TextView>(R.id.btn_set_error).setOnClickListener { showManualError(email) }
        findViewById<TextView>(R.id.btn_clear_error).setOnClickListener { clearInputError(email) }
        val inputs = listOf(cardNumber, cardName, expiry, cvv, phone, email)
        findViewById<TextView>(R.id.btn_validate_all).setOnClickListener {
            validateAll(inputs)
        }

        val switchNotification = findViewById<AtomeSwitch>(R.id.switch_notification)
        val switchAutoPayment = findViewById<AtomeSwitch>(R.id.switch_auto_payment)
        val switchNonCloseable = findViewById<AtomeSwitch>(R.id.switch_non_closeable)
        val tvStatus = findViewById<TextView>(R.id.tv_switch_status)

        // The function reads all three switches rather than only the one that changed, so the text
        // always shows the full current state.
        fun updateSwitchStatus() {
            val notifyStatus = if (switchNotification.isChecked) "ON" else "OFF"
            val payStatus = if (switchAutoPayment.isChecked) "ON" else "OFF"
            val closeStatus = if (switchNonCloseable.isChecked) "ON" else "OFF"
            tvStatus.text =
                "Status: notification=$notifyStatus, auto_payment=$payStatus, non_closeable=$closeStatus"
        }

        // Refresh the status text whenever any switch changes
        switchNotification.onCheckedChangeListener = AtomeSwitch.OnCheckedChangeListener { _, _ -> updateSwitchStatus() }
        switchAutoPayment.onCheckedChangeListener = AtomeSwitch.OnCheckedChangeListener { _, _ -> updateSwitchStatus() }
        switchNonCloseable.onCheckedChangeListener = AtomeSwitch.OnCheckedChangeListener { _, _ -> updateSwitchStatus() }
    }

    private fun showManualError(input: FloatingLabelInput) {
        input.setError("This is a manual server error")
    }

    private fun clearInputError(input: FloatingLabelInput) {
        input.clearError()
    }

    private fun validateAll(inputs: List<FloatingLabelInput>) {
        // map() runs validate() on every input before the results are combined, so inputs after
        // the first invalid one are still validated on that press.
        val allValid = inputs.map { it.validate() }.all { it }
        val message = if (allValid) "All fields valid \u2713" else "Some fields have errors"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
