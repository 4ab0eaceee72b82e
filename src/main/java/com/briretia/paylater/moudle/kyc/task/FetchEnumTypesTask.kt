package com.briretia.paylater.moudle.kyc.task

import android.os.Bundle
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.paylater.EnumTypesHelper

/**
 * Fetches the option lists [modules]' fields name before their pages open, so a page finds them in
 * [EnumTypesHelper]; [FetchEnumTypesParam.fetchChain] carries what the step after it needs.
 */
class FetchEnumTypesTask(private val enumTypesHelper: EnumTypesHelper) {
    suspend fun execute(modules: List<CreditApplicationModule>, fetchChain: FetchEnumTypesParam): FetchEnumTypesParam {
        enumTypesHelper.fetchEnumTypes(modules.flatMap { it.fields.orEmpty() }.mapNotNull { it.name }.distinct())
        return fetchChain
    }
}

/** What a [FetchEnumTypesTask] hands on to the step after it. */
data class FetchEnumTypesParam(val fetchChain: Bundle)
