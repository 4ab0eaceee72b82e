/*
 * Validates a source-of-funds choice through a fixed map from upload keys such as EMPLOYED to
 * localized labels drawn from both the commonbiz and paylater resources. getValue shows a key's
 * label, valueForUploading passes the map and the current text to getKey, and both checks accept
 * only non-blank text.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class SourceOfFundsValidator : BaseValidator() {

    /**
     * Runs before the map is built, since Kotlin runs initializers in declaration order. errorMsg
     * stays at the empty-field message because the checks in this class never change it.
     */
    init {
        errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
    }

    val map = mapOf(
        Pair("EMPLOYED", ResourceUtils.getString(com.briretia.commonbiz.R.string.kyc_personal_source_funds_employment)),
        Pair("PENSIONER", ResourceUtils.getString(com.briretia.commonbiz.R.string.kyc_personal_source_funds_pension_funds)),
        Pair("INVESTMENT", ResourceUtils.getString(R.string.kyc_personal_source_funds_return_of_investment)),
        Pair("SELFEMPLOYED", ResourceUtils.getString(com.briretia.commonbiz.R.string.kyc_personal_source_funds_self_employment)),
        Pair("STUDENT", ResourceUtils.getString(com.briretia.commonbiz.R.string.kyc_personal_source_funds_student_allowance)),
        Pair("HOUSEWIFE", ResourceUtils.getString(com.briretia.commonbiz.R.string.kyc_personal_source_funds_housewife)),
        Pair("OTHERS", ResourceUtils.getString(com.briretia.commonbiz.R.string.others)),
    )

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
