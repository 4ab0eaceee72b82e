package com.briretia.paylater.widget

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import androidx.core.widget.doOnTextChanged

/**
 * The passcode field of the passcode screens: exactly [length] digits, shown masked. [setState]
 * with [STATE_ERROR] marks a refused entry in red until the user types again.
 */
class PasscodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : EditText(context, attrs) {
    val length = PASSCODE_LENGTH

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(length))
        gravity = Gravity.CENTER
        letterSpacing = 0.8f
        doOnTextChanged { _, _, _, _ -> setState(STATE_NORMAL) }
    }

    fun setState(state: Int) {
        setTextColor(if (state == STATE_ERROR) Color.RED else Color.BLACK)
    }

    companion object {
        const val PASSCODE_LENGTH = 6
        const val STATE_NORMAL = 0
        const val STATE_ERROR = 2
    }
}
