/*
 * Requires a gender choice and converts between the MALE/FEMALE codes and their localized labels.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class GenderValidator : BaseValidator() {

    override fun loseFocusValid(s: String?): Boolean {
        return genderValidate(s)
    }

    override fun textChangedValid(s: String?): Boolean {
        return genderValidate(s)
    }

    private fun genderValidate(s: String?): Boolean {
        return when {
            // Blank input such as "  " also fails; success leaves errorMsg unchanged.
            s.isNullOrBlank() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_gender_null_tip)
                false
            }
            else -> true
        }
    }

    val map = mapOf("MALE" to ResourceUtils.getString(R.string.male), "FEMALE" to ResourceUtils.getString(R.string.female))

    override fun getValue(s: String?): String? = map[s]

    /**
     * Passes the current text to getKey, using empty text when text is null.
     */
    override fun valueForUploading(): String? = getKey(map, text ?: "")
}
