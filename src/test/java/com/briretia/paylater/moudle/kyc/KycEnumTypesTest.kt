package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.ModuleField
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.BackendTest
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.moudle.kyc.task.FetchEnumTypesParam
import com.briretia.paylater.moudle.kyc.task.FetchEnumTypesTask
import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The option lists a KYC web page gets with its KYC info: fetched from the backend for its module's fields. */
@RunWith(RobolectricTestRunner::class)
class KycEnumTypesTest : BackendTest() {
    private fun module(vararg fields: String) =
        CreditApplicationModule(module = "PERSONAL_INFO", fields = fields.map { ModuleField(name = it) })

    @Test
    fun aModulesListsComeFromTheBackendAndAnUnknownTypeIsRefused() = runBlocking {
        val helper = EnumTypesHelper(ApiFactory(AppEnv.getBaseUrl()))
        val personalInfo = module("gender", "education")
        FetchEnumTypesTask(helper).execute(listOf(personalInfo), FetchEnumTypesParam(Bundle()))

        val lists = helper.getModuleEnumTypes(personalInfo)
        assertEquals(setOf("gender", "education"), lists.keys)
        assertEquals("FEMALE", ((lists["gender"] as List<*>)[1] as Map<*, *>)["code"])

        // The backend refuses a request naming a type it has no list for: nothing of it is cached.
        val other = module("occupation", "shoeSize")
        FetchEnumTypesTask(helper).execute(listOf(other), FetchEnumTypesParam(Bundle()))
        assertTrue(helper.getModuleEnumTypes(other).isEmpty())
    }
}
