package com.briretia.paylater.moudle.kyc.personalinfo.ui.view

import com.briretia.commonbiz.network.ModuleField

/** A form item as its click hands it on: the field it edits and the view that shows it. */
class FormItemData(private val field: ModuleField?, private val view: FormItemView?) {
    fun key(): String? = field?.name

    fun moduleField(): ModuleField? = field

    fun itemView(): FormItemView? = view
}
