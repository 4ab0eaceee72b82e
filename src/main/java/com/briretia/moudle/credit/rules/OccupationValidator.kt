/*
 * Validates an occupation choice where each upload key owns a list of one or more localized
 * labels, so several labels can lead to one key. getValue displays a key as the first label of its
 * list, and valueForUploading passes the map and the current text to getKeyByList. Both checks
 * accept any non-blank text, and the not-empty message is set once in init.
 */
package com.briretia.moudle.credit.rules

import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator

class OccupationValidator : BaseValidator() {

    /**
     * Order inside each list matters because the first entry is what getValue shows. For
     * SKILLED_LABOURER that is the general-administration label, so the customer-service,
     * engineering, computer and marketing labels in that list are never returned by getValue.
     */
    private val map = mapOf(
        Pair("BANKING_FINANCIAL_SERVICES", listOf(ResourceUtils.getString(R.string.personal_info_occupation_accounting_or_finance))),
        Pair(
            "SKILLED_LABOURER",
            listOf(
                ResourceUtils.getString(R.string.personal_info_occupation_general_administration),
                ResourceUtils.getString(R.string.personal_info_occupation_customer_service),
                ResourceUtils.getString(R.string.personal_info_occupation_engineering),
                ResourceUtils.getString(R.string.personal_info_occupation_computer),
                ResourceUtils.getString(R.string.personal_info_occupation_marketing),
            )
        ),
        Pair(
            "PROFESSIONAL",
            listOf(
                ResourceUtils.getString(R.string.personal_info_occupation_executive),
                ResourceUtils.getString(R.string.personal_info_occupation_consultant),
                ResourceUtils.getString(R.string.personal_info_occupation_professional),
            )
        ),
        Pair("TEACHER", listOf(ResourceUtils.getString(R.string.personal_info_occupation_education))),
        Pair(
            "GOVERNMENT_EMPLOYEE",
            listOf(
                ResourceUtils.getString(R.string.personal_info_occupation_government_agency_employees),
                ResourceUtils.getString(R.string.personal_info_occupation_government),
            )
        ),
        Pair("ARMY", listOf(ResourceUtils.getString(R.string.personal_info_occupation_military))),
        Pair("RETIREE", listOf(ResourceUtils.getString(R.string.personal_info_occupation_retirees))),
        Pair("STUDENT", listOf(ResourceUtils.getString(R.string.personal_info_occupation_student))),
        Pair(
            "ENTREPRENEUR",
            listOf(ResourceUtils.getString(R.string.personal_info_occupation_pedaqang), ResourceUtils.getString(R.string.personal_info_occupation_self_employed))
        ),
        Pair("HOUSEWIFE", listOf(ResourceUtils.getString(R.string.personal_info_occupation_housewife))),
        Pair(
            "OTHERS",
            listOf(
                ResourceUtils.getString(R.string.personal_info_occupation_other),
                ResourceUtils.getString(R.string.personal_info_occupation_farmer),
                ResourceUtils.getString(R.string.personal_info_occupation_driver)
            )
        ),
        Pair("PRIVATE_EMPLOYEE", listOf(ResourceUtils.getString(R.string.personal_info_occupation_private_employee))),
        Pair("PUBLIC_EMPLOYEE", listOf(ResourceUtils.getString(R.string.personal_info_personal_fsp_mployee))),
        Pair("PUBLIC_FIGURE", listOf(ResourceUtils.getString(R.string.personal_info_occupation_public_officials_or_artists)))
    )

    /**
     * The map is declared above this block, so it is already built when init runs. The message
     * comes from the paylater resources, while the labels come from commonbiz.
     */
    init {
        errorMsg = ResourceUtils.getString(com.briretia.paylater.R.string.personal_info_not_empty_error)
    }

    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrBlank()
    }

    override fun loseFocusValid(s: String?): Boolean {
        return !s.isNullOrBlank()
    }

    override fun getValue(value: String?): String? {
        // A key missing from the map yields null through the safe call instead of reaching
        // first().
        return map[value]?.first()
    }

    override fun valueForUploading(): String? {
        return getKeyByList(map, text.orEmpty())
    }
}
