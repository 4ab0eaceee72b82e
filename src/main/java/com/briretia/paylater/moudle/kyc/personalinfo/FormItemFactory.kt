package com.briretia.paylater.moudle.kyc.personalinfo

import com.briretia.commonbiz.network.ModuleField
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemView

/** Makes a personal-info form's item views from the module's fields. */
interface FormItemFactory {
    /** The fields the form shows, in order. */
    fun setItems(items: List<ModuleField?>?)

    /** One view per field set, each with its rule. */
    fun createItemViews(): List<FormItemView>

    /** The view made for the field [name]. */
    fun findItemView(name: String): FormItemView?
}
