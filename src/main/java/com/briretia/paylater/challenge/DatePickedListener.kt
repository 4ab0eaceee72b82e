/*
 * Writes the date chosen in the picker into the date-of-birth field as dd/MM/yyyy, the order that
 * the activity parses back when the picker reopens.
 */
package com.briretia.paylater.challenge

import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.TimePickerDialog
import databinding.ActivityChallengeIdentityBinding

class DatePickedListener(private val binding: ActivityChallengeIdentityBinding) :
    TimePickerDialog.OnDateSelectedListener {
    override fun onDateSelected(year: Int, month: Int, day: Int) {
        // Day 7, month 3, year 1990 becomes "07/03/1990".
        binding.identityDob.getEditTextView().setText(
            "${"%02d".format(day)}/${"%02d".format(month)}/$year"
        )
    }

    override fun onDismiss() {
    }
}
