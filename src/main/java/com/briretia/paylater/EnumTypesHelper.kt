/*
 * The backend's enumeration types (option lists of the app's forms), fetched once and cached.
 * A KYC module's lists are the ones named by its fields; a KYC web page gets them with its KYC info.
 */
package com.briretia.paylater

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.network.ApiFactory
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

class EnumTypesHelper @Inject constructor(private val apiFactory: ApiFactory) {
    /** The options of each enum type fetched so far. */
    private val enumTypes = ConcurrentHashMap<String, List<Map<String, Any>>>()

    /**
     * False when every enum type the [modules] name is at hand, so the caller goes on at once. True
     * when some are missing: they are fetched (api/credit-applications/enums/multi-types) and
     * [onReady] runs once the answer is in, whether it came or failed.
     */
    fun checkShouldSuspend(modules: Array<List<String?>>, onReady: () -> Unit): Boolean {
        val missing = modules.flatMap { it }.filterNotNull().filter { it.isNotEmpty() && !enumTypes.containsKey(it) }.distinct()
        if (missing.isEmpty()) return false
        MainScope().launch {
            fetchEnumTypes(missing)
            onReady()
        }
        return true
    }

    /** The cached option lists of [module]'s fields, by field name (fields without one are left out). */
    fun getModuleEnumTypes(module: CreditApplicationModule?): Map<String, Any?> =
        module?.fields.orEmpty().mapNotNull { field -> field.name?.let { name -> enumTypes[name]?.let { name to it } } }.toMap()

    /** Fetches the lists of [types] not cached yet; a failed fetch leaves them uncached. */
    suspend fun fetchEnumTypes(types: List<String>) {
        val missing = types.filterNot { enumTypes.containsKey(it) }
        if (missing.isEmpty()) return
        runCatching { apiFactory.create(ApiService::class.java).getAllEnums(missing) }
            .onFailure { Timber.e(it) }
            .getOrNull()?.data?.let { enumTypes.putAll(it) }
    }
}
