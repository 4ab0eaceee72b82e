package com.briretia.core.validator

import android.text.InputFilter
import android.text.InputType

/**
 * Rule of one form field: checks the text while typing and on focus loss, sets [errorMsg] to
 * the message to show, and maps between the shown label and the value sent to the backend.
 */
abstract class BaseValidator {
    var errorMsg: String? = null
    var text: String? = null

    /** The text of the field this one is compared with (another contact's name or number). */
    var externalValue: String? = null

    abstract fun loseFocusValid(s: String?): Boolean

    abstract fun textChangedValid(s: String?): Boolean

    open fun getInputFilters(): Array<InputFilter> = emptyArray()

    open fun getInputType(): Int = InputType.TYPE_CLASS_TEXT

    /** The label shown for a value that came from the backend. */
    open fun getValue(value: String?): String? = value

    /** The value sent to the backend for the shown [text]. */
    open fun valueForUploading(): String? = text

    /** Checks this field against the text of the field it depends on. */
    open fun validateByParentText(s: String?): Boolean = true

    protected fun getKey(map: Map<String, String>, label: String): String? =
        map.entries.firstOrNull { it.value == label }?.key

    protected fun getKeyByList(map: Map<String, List<String>>, label: String): String? =
        map.entries.firstOrNull { label in it.value }?.key
}
