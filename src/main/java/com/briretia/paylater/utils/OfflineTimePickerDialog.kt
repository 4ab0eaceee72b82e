package com.briretia.paylater.utils

import android.app.DatePickerDialog
import android.content.Context
import com.briretia.commonbiz.network.OfflineTimePicker
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The date picker of a web form's field (a page's showPicker): titled with the field's name, it
 * opens on the field's date ([OfflineTimePicker.params] value, "yyyy-MM-dd") or today, and gives
 * [onPicked] the picked date in the same form.
 */
class OfflineTimePickerDialog(
    private val context: Context,
    private val title: String,
    private val picker: OfflineTimePicker?,
    private val onPicked: (String) -> Unit,
) {
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }

    fun show() {
        val date = Calendar.getInstance()
        picker?.params?.value?.let { value ->
            try {
                format.parse(value)?.let { date.time = it }
            } catch (_: ParseException) {
            }
        }
        DatePickerDialog(context, { _, year, month, day ->
            onPicked(format.format(Calendar.getInstance().apply { set(year, month, day) }.time))
        }, date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH]).apply {
            if (title.isNotEmpty()) setTitle(title)
            show()
        }
    }
}
