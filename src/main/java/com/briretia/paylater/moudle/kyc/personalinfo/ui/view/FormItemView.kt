package com.briretia.paylater.moudle.kyc.personalinfo.ui.view

import android.content.Context
import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.briretia.commonbiz.network.ModuleField
import com.briretia.core.utils.visibleIf

/**
 * One field of a personal-info form: its title, the text field ([inputField]) and the error line
 * below. Once the user has typed in the field, its rule checks the text as it changes and when the
 * field loses the focus (before that, only Next, through [validate]); the shown text and the value
 * sent are kept on the [ModuleField].
 */
abstract class FormItemView(context: Context) : LinearLayout(context) {
    private val titleView = TextView(context)
    val inputField = EditText(context)
    private val errorView = TextView(context).apply {
        setTextColor(Color.RED)
        visibleIf(false)
    }

    var field: ModuleField? = null
        private set

    /** Runs after every change of the text (the page enables its next button). */
    var onChanged: (() -> Unit)? = null

    /** Whether the user has changed the text; what [bind] sets is no typing. */
    private var typed = false
    private var binding = false

    init {
        orientation = VERTICAL
        addView(titleView)
        addView(inputField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
        inputField.doAfterTextChanged {
            val text = it?.toString()
            field?.let { f -> keep(f, text) }
            if (!binding) typed = true
            if (typed) showError(if (field?.checkRule?.textChangedValid(text) == false) field?.checkRule?.errorMsg else null)
            onChanged?.invoke()
        }
        inputField.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && typed) validate()
        }
    }

    /** What the field shows. */
    val text: String
        get() = inputField.text.toString()

    open fun bind(field: ModuleField) {
        binding = true
        this.field = field
        titleView.text = field.title ?: field.name
        inputField.hint = field.placeHolder
        field.checkRule?.let { rule ->
            inputField.filters = rule.getInputFilters()
            inputField.inputType = rule.getInputType()
        }
        inputField.isEnabled = field.editable != false
        field.feedbackText?.let { inputField.setText(it) }
        binding = false
    }

    /** The rule's check on leaving the field; false shows the rule's message. */
    fun validate(): Boolean {
        val rule = field?.checkRule ?: return true
        val valid = rule.loseFocusValid(text)
        showError(if (valid) null else rule.errorMsg)
        return valid
    }

    fun showError(message: String?) {
        errorView.text = message
        errorView.visibleIf(!message.isNullOrEmpty())
    }

    private fun keep(field: ModuleField, text: String?) {
        field.feedbackText = text
        val rule = field.checkRule
        if (rule != null) {
            rule.text = text
            field.uploadValue = rule.valueForUploading()
        } else {
            field.uploadValue = text
        }
    }
}
