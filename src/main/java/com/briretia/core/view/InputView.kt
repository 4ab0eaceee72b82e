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

/**
 * A text field with its error line below; an empty error hides the line. The layout may give the
 * field its android:hint and android:inputType (a phone number by default).
 */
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
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint, android.R.attr.inputType)).apply {
            editText.hint = getText(0)
            editText.inputType = getInt(1, InputType.TYPE_CLASS_PHONE)
            recycle()
        }
    }

    /** What is typed in the field. */
    val text: String
        get() = editText.text.toString()

    fun getEditTextView(): EditText = editText

    fun setText(text: String?) = editText.setText(text)

    fun releaseFocus() = editText.clearFocus()

    /** [action] runs on a tap on the field, also when it has the focus already. */
    fun setEditTextClickListener(action: () -> Unit) = editText.setOnClickListener { action() }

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
