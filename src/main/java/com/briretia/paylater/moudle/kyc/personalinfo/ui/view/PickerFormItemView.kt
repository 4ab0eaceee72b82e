package com.briretia.paylater.moudle.kyc.personalinfo.ui.view

import android.content.Context

/**
 * A form field whose value is picked (from a list, a search or a page of its own): it takes no
 * typing, and a tap on it runs [onPick].
 */
class PickerFormItemView(context: Context) : FormItemView(context) {
    var onPick: (() -> Unit)? = null

    init {
        inputField.isFocusable = false
        inputField.isCursorVisible = false
        inputField.setOnClickListener { onPick?.invoke() }
    }
}
