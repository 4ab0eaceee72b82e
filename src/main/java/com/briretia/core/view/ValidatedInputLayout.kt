package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged
import validation.ValidationResult
import validation.Validator

/**
 * The frame of a text field: each change of its EditText is checked against its validators, and
 * the listener hears whether it passes, with the first failing check's message.
 */
class ValidatedInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val validators = mutableListOf<Validator>()
    private var listener: ((Boolean, String?) -> Unit)? = null

    val editText: EditText?
        get() = children.filterIsInstance<EditText>().firstOrNull()

    fun addValidator(validator: Validator) {
        validators += validator
    }

    fun setOnValidationChangeListener(listener: (isValid: Boolean, message: String?) -> Unit) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.doAfterTextChanged { text ->
            val failed = validators.map { it.validate(text?.toString()) }.filterIsInstance<ValidationResult.Invalid>().firstOrNull()
            listener?.invoke(failed == null, failed?.message)
        }
    }
}
