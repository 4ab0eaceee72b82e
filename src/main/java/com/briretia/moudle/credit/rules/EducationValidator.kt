/*
 * Requires a non-blank education choice. It maps level codes to localized labels: getValue turns a
 * code into its label, and valueForUploading passes the current text and the map to getKey.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class EducationValidator : BaseValidator() {
    init {
        // Set once here because neither check assigns errorMsg, so the empty-field message is the
        // only one this validator sets.
        errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
    }

    /**
     * Keys are level codes, values are labels read through ResourceUtils when the validator is
     * constructed.
     */
    val map = mapOf(
        "NOT_EDUCATED" to ResourceUtils.getString(R.string.not_attending_school),
        "ELEMENTARY" to ResourceUtils.getString(R.string.elementary_school),
        "JUNIOR_HIGH_SCHOOL" to ResourceUtils.getString(R.string.junior_high_school),
        "SENIOR_HIGH_SCHOOL" to ResourceUtils.getString(R.string.senior_high_school),
        "VOCATIONAL" to ResourceUtils.getString(R.string.technical_college),
        "BACHELOR" to ResourceUtils.getString(R.string.bachelor_degree),
        "MASTER" to ResourceUtils.getString(R.string.master_degree),
        "PHD" to ResourceUtils.getString(R.string.doctor_degree),
        "OTHERS" to ResourceUtils.getString(R.string.others)
    )

    /**
     * isNullOrBlank also rejects input made only of spaces.
     */
    override fun loseFocusValid(s: String?) = !s.isNullOrBlank()

    override fun textChangedValid(s: String?) = !s.isNullOrBlank()

    override fun valueForUploading(): String? = getKey(map, text ?: "")

    /**
     * Returns null for a code not in the map.
     */
    override fun getValue(s: String?): String? = map[s]
}
