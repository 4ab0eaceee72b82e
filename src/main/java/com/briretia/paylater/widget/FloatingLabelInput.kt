package com.briretia.paylater.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import validation.ValidationResult
import validation.Validator

/**
 * A text field whose label (the layout's android:hint) sits inside it while it is empty and
 * unfocused and floats above it otherwise, with an error line below. [validate] checks the text
 * with the [Validator] set on it and shows its message; [setError] shows a message from elsewhere
 * (a server) and [clearError] hides it. Typing clears a shown error.
 */
class FloatingLabelInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val label = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }
    private val editText = EditText(context)
    private val errorView = TextView(context).apply { setTextColor(Color.RED) }
    private var validator: Validator? = null

    init {
        orientation = VERTICAL
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.hint)).apply {
            label.text = getText(0)
            recycle()
        }
        addView(label)
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
        editText.setOnFocusChangeListener { _, _ -> updateLabel() }
        editText.doAfterTextChanged {
            updateLabel()
            clearError()
        }
        updateLabel()
        clearError()
    }

    /** What is typed in the field. */
    val text: String
        get() = editText.text.toString()

    fun setValidator(validator: Validator) {
        this.validator = validator
    }

    fun setError(message: String) {
        errorView.text = message
        errorView.visibility = VISIBLE
    }

    fun clearError() {
        errorView.text = null
        errorView.visibility = GONE
    }

    /** True when the text passes the validator (or there is none); else its message shows. */
    fun validate(): Boolean = when (val result = validator?.validate(text) ?: ValidationResult.Valid) {
        is ValidationResult.Valid -> true.also { clearError() }
        is ValidationResult.Invalid -> false.also { setError(result.message) }
    }

    private fun updateLabel() {
        val floating = editText.hasFocus() || editText.text.isNotEmpty()
        label.visibility = if (floating) VISIBLE else INVISIBLE
        editText.hint = if (floating) null else label.text
    }
}
