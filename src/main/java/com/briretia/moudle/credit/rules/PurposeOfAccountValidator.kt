/*
 * Validates a purpose-of-account choice using a fixed map from upload keys such as
 * SAVING_INVESTMENT to localized labels. getValue converts a key to its label, valueForUploading
 * passes the map and the current text to getKey, and both checks accept only non-blank text.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class PurposeOfAccountValidator : BaseValidator() {

    val map = mapOf(
        Pair("SAVING_INVESTMENT", ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_saving)),
        Pair("BUSINESS", ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_buisness)),
        Pair("PERSONAL", ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_personal)),
        Pair("SALARY", ResourceUtils.getString(R.string.personal_info_purpose_of_accoun_salary)),
        Pair("OTHERS", ResourceUtils.getString(R.string.others)),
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
        // An unknown or null key returns null from the map lookup.
        return map[value]
    }

    override fun valueForUploading(): String? {
        return getKey(map, text.orEmpty())
    }
}
