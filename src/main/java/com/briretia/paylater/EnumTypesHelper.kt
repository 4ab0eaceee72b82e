/*
 * The backend's enumeration types (option lists of the app's forms), fetched once and cached.
 * A KYC module's lists are the ones named by its fields; a KYC web page gets them with its KYC info.
 */
package com.briretia.paylater

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

class EnumTypesHelper @Inject constructor() {
    private val enumTypes = ConcurrentHashMap<String, List<Map<String, Any>>>()
    private val apiService by lazy { ApiFactory(AppEnv.getBaseUrl()).create(ApiService::class.java) }

    /** The cached option lists of [module]'s fields, by field name (fields without one are left out). */
    fun getModuleEnumTypes(module: CreditApplicationModule?): Map<String, Any?> =
        module?.fields.orEmpty().mapNotNull { field -> field.name?.let { name -> enumTypes[name]?.let { name to it } } }.toMap()

    /** Fetches the lists of [types] not cached yet; a failed fetch leaves them uncached. */
    suspend fun fetchEnumTypes(types: List<String>) {
        val missing = types.filterNot { enumTypes.containsKey(it) }
        if (missing.isEmpty()) return
        runCatching { apiService.getAllEnums(missing) }.getOrNull()?.data?.let { enumTypes.putAll(it) }
    }
}
