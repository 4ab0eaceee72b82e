/*
 * Validates a monthly-salary choice whose map keys are the salary range strings themselves and
 * whose values are localized labels. getValue shows a key's label, and valueForUploading passes
 * the map and the current text to getKey.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class MonthlySalaryValidator : BaseValidator() {

    val map = mapOf(
        Pair("< Rp 1.500.000", ResourceUtils.getString(R.string.monthly_salary_1)),
        Pair("Rp 1.500.000 - 2.500.000", ResourceUtils.getString(R.string.monthly_salary_2)),
        Pair("Rp 2.500.000 - 3.500.000", ResourceUtils.getString(R.string.monthly_salary_3)),
        Pair("Rp 3.500.000 - 5.500.000", ResourceUtils.getString(R.string.monthly_salary_4)),
        Pair("Rp 5.500.000 - 8.000.000", ResourceUtils.getString(R.string.monthly_salary_5)),
        Pair("Rp 8.000.000 - 15.000.000", ResourceUtils.getString(R.string.monthly_salary_6)),
        Pair("Rp 15.000.000 - 40.000.000", ResourceUtils.getString(R.string.monthly_salary_7)),
        Pair("> Rp 40.000.000", ResourceUtils.getString(R.string.monthly_salary_8)),
    )

    /**
     * Only reports whether text exists and leaves errorMsg alone; this class has no init message
     * and sets errorMsg only in loseFocusValid.
     */
    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }

    /**
     * isNullOrEmpty lets whitespace-only text pass, and a success clears errorMsg to an empty
     * string.
     */
    override fun loseFocusValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else {
            errorMsg = ""
            true
        }
    }

    override fun getValue(value: String?): String? {
        return map[value]
    }

    override fun valueForUploading(): String? {
        return getKey(map, text.orEmpty())
    }
}
