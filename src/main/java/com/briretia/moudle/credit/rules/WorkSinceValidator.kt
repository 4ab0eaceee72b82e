/*
 * Validates a work-since entry written as month/year. Both callbacks parse the text into the month
 * and year fields. They then reject empty text, text that does not parse, year 1900, or a month
 * whose computed boundary lies after the current time.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import java.util.Calendar

class WorkSinceValidator : BaseValidator() {

    /**
     * Overwritten on every parse, so after a failed parse these may hold a month from this attempt
     * and a year from an earlier one.
     */
    private var month: Int = 0
    private var year: Int = 0

    private fun validate(s: String?): Boolean {
        if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_common_field_empty_error)
            return false
        } else {
            // "03/2020" gives month 3 and year 2020. If parsing fails, the text is reported as a
            // format error.
            if (runCatching {
                s.split("/").let { list ->
                    month = list[0].toInt()
                    year = list[1].toInt()
                }
            }.isFailure) {
                errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_format_is_invalid_error)
                return false
            }
            val today = Calendar.getInstance()
            // 选择日期当月份的天，一般情况下应该是大于今天的日期也不可选
            val min = Calendar.getInstance().apply {
                set(year, month - 1, 0, 23, 59, 59)
            }
            if (year == 1900) {
                errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_format_is_invalid_error)
                return false
            }
            if (min.after(today)) {
                errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_format_is_invalid_error)
                return false
            }
            return true
        }
    }

    override fun textChangedValid(s: String?): Boolean {
        return validate(s)
    }

    override fun loseFocusValid(s: String?): Boolean {
        return validate(s)
    }
}
