/*
 * Validates a marital-status choice against a fixed map from upload keys such as SINGLE to
 * localized labels. getValue turns a stored key into its label for display, and valueForUploading
 * hands the map and the current text (empty when null) to getKey. Both checks accept any non-blank
 * text, and the not-empty message is set once in init.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class MaritalValidator : BaseValidator() {

    val map = mapOf(
        Pair("SINGLE", ResourceUtils.getString(R.string.single)),
        Pair("MARRIED", ResourceUtils.getString(R.string.married)),
        Pair("DIVORCED", ResourceUtils.getString(R.string.divorced)),
        Pair("WIDOWED", ResourceUtils.getString(R.string.widowed)),
        Pair("SEPARATED", ResourceUtils.getString(R.string.separated)),
    )

    init {
        errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
    }

    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrBlank()
    }

    override fun loseFocusValid(s: String?): Boolean {
        return !s.isNullOrBlank()
    }

    override fun getValue(value: String?): String? {
        return map[value]
    }

    override fun valueForUploading(): String? {
        return getKey(map, text.orEmpty())
    }
}
