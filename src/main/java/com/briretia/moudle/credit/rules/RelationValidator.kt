/*
 * Validates a contact-relationship choice with a fixed map from upload keys such as SPOUSE to
 * localized labels. getValue shows a key's label, and valueForUploading passes the map and the
 * current text to getKey.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class RelationValidator : BaseValidator() {

    val map = mapOf(
        Pair("SPOUSE", ResourceUtils.getString(R.string.relative_spouse)),
        Pair("PARENTS", ResourceUtils.getString(R.string.relative_parents)),
        Pair("CHILDREN", ResourceUtils.getString(R.string.relative_children)),
        Pair("SIBLINGS", ResourceUtils.getString(R.string.relative_siblings)),
        Pair("RELATIVES", ResourceUtils.getString(R.string.relative_relatives)),
        Pair("FRIENDS", ResourceUtils.getString(R.string.relative_friends)),
        Pair("COLLEAGUES", ResourceUtils.getString(R.string.relative_colleagues)),
        Pair("OTHERS", ResourceUtils.getString(R.string.others)),
    )

    /**
     * Only reports presence. errorMsg is set only in loseFocusValid, and because both checks use
     * isNullOrEmpty, whitespace-only text passes them.
     */
    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }

    override fun loseFocusValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else {
            // Cleared on success so the field no longer carries the not-empty message.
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
