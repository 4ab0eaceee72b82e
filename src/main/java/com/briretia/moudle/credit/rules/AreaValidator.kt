/*
 * Requires a non-empty area value.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class AreaValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else {
            errorMsg = ""
            true
        }
    }

    /**
     * Unlike loseFocusValid, this leaves errorMsg untouched, so typing never changes the stored
     * message.
     */
    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }
}
