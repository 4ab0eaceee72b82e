/*
 * Checks that a birthplace is present and holds a slash-separated pair. One routine serves both
 * triggers.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class BirthPlaceValidator : BaseValidator() {

    override fun loseFocusValid(s: String?): Boolean = checkValidate(s)

    override fun textChangedValid(s: String?): Boolean = checkValidate(s)

    private fun checkValidate(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                false
            }
            // "City/Region" splits into two parts and passes, and so does "A/", which splits into
            // "A" and an empty part. Success leaves errorMsg as it was.
            s.split("/").size < 2 -> {
                errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_format_is_invalid_error)
                false
            }
            else -> true
        }
    }
}
