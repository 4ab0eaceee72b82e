/*
 * Copies one credit application module's module, moduleId, version and handler into a submit
 * module, which is returned as a list.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.SubmitCreditApplicationModule

/**
 * 将 CreditApplicationModule 转换为 SubmitCreditApplicationModule
 */
fun CreditApplicationModule.toSubmitModules(): List<SubmitCreditApplicationModule> {
    // Wrapping this in listOf means the result always holds exactly one entry, with no filtering.
    return listOf(this).map {
        SubmitCreditApplicationModule(
            module = it.module,
            moduleId = it.moduleId,
            version = it.version,
            handler = it.handler
        )
    }
}
