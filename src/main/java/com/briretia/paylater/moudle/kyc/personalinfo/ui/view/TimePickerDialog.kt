package com.briretia.paylater.moudle.kyc.personalinfo.ui.view

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import java.util.Calendar

/**
 * A date-of-birth picker: any day from 1 January of [yearOffsetOf] up to today. Months are counted
 * from 1 in both directions ([setSelectedDate] and [OnDateSelectedListener.onDateSelected]); until
 * a date is set or picked it opens on today.
 */
class TimePickerDialog(private val context: Context, private val yearOffsetOf: Int) {

    interface OnDateSelectedListener {
        fun onDateSelected(year: Int, month: Int, day: Int)

        /** The picker closed, with or without a date picked. */
        fun onDismiss()
    }

    private var listener: OnDateSelectedListener? = null
    private val selected = Calendar.getInstance()
    private var dialog: DatePickerDialog? = null

    val isShown: Boolean
        get() = dialog?.isShowing == true

    fun setListener(listener: OnDateSelectedListener) {
        this.listener = listener
    }

    fun setSelectedDate(year: Int, month: Int, day: Int) {
        selected.set(year, month - 1, day)
    }

    /** Opens the picker unless it is open already or [activity], the page it belongs to, is closing. */
    fun showDialog(activity: Activity) {
        if (isShown || activity.isFinishing) return
        dialog = DatePickerDialog(context, { _, year, month, day ->
            selected.set(year, month, day)
            listener?.onDateSelected(year, month + 1, day)
        }, selected[Calendar.YEAR], selected[Calendar.MONTH], selected[Calendar.DAY_OF_MONTH]).apply {
            datePicker.minDate = Calendar.getInstance().apply { set(yearOffsetOf, Calendar.JANUARY, 1) }.timeInMillis
            datePicker.maxDate = System.currentTimeMillis()
            setOnDismissListener { listener?.onDismiss() }
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
