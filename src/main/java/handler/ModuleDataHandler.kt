package handler

import com.briretia.commonbiz.network.ModuleField

/** Puts what a field's own page collected (its sub fields) into the field's shown text. */
interface ModuleDataHandler {
    fun handleData(field: ModuleField)
}
