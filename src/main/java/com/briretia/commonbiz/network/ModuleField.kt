package com.briretia.commonbiz.network

import com.briretia.core.validator.BaseValidator
import handler.ModuleDataHandler

/**
 * One field of a credit-application module as the backend names it ([name], [fieldType] INPUT,
 * PICKER or SUB_PAGE, [required], the options of a picker in [pickerList]), with what the form
 * keeps while it is filled in: the text shown ([feedbackText]), the value sent ([uploadValue]), its
 * rule ([checkRule]), the fields of its own page ([subFields]) and how their values come back
 * ([dataHandler]).
 */
data class ModuleField(
    val name: String? = null,
    val editable: Boolean? = null,
    var title: String? = null,
    var placeHolder: String? = null,
    val fieldType: String? = null,
    val required: Boolean? = null,
    var pickerList: ArrayList<String>? = null,
    var feedbackText: String? = null,
    var uploadValue: String? = null,
    val subFields: List<ModuleField>? = null,
) : java.io.Serializable {
    @Transient
    var checkRule: BaseValidator? = null

    @Transient
    var dataHandler: ModuleDataHandler? = null
}
