package com.briretia.paylater.utils

import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Sets an amount field up: one line, the keyboard's action key closes it. */
object AmountInputUtils {
    fun setup(editText: EditText) {
        editText.isSingleLine = true
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
    }
}
