package com.briretia.core.view

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.briretia.core.utils.visibleIf

/** A text field with its error line below; an empty error hides the line. */
class InputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val editText = EditText(context).apply { inputType = InputType.TYPE_CLASS_PHONE }
    private val errorView = TextView(context).apply {
        setTextColor(Color.RED)
        visibleIf(false)
    }

    init {
        orientation = VERTICAL
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
    }

    fun getEditTextView(): EditText = editText

    fun setText(text: String?) = editText.setText(text)

    fun setError(message: String?) {
        errorView.text = message
        errorView.visibleIf(!message.isNullOrEmpty())
    }

    fun setAfterTextChanged(action: (Editable?) -> Unit) {
        editText.doAfterTextChanged(action)
    }

    fun setOnFocusChanged(action: (Boolean) -> Unit) {
        editText.setOnFocusChangeListener { _, hasFocus -> action(hasFocus) }
    }
}
