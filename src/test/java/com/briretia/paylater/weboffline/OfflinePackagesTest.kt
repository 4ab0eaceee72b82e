package com.briretia.paylater.weboffline

import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.network.ApiFactory
import com.briretia.offlinepackage.work.OfflineWorkManager
import com.briretia.paylater.AndroidHost
import com.briretia.paylater.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflinePackagesTest {
    private fun update(backend: BackendStandIn) = runBlocking {
        OfflineWorkManager.addTask("splash", WebOfflineTask(ApiFactory(backend.baseUrl)))
        OfflineWorkManager.start("splash", true).join()
    }

    private fun publish(backend: BackendStandIn, json: String) {
        assertEquals(200, backend.post("__stub/offline/publish", json))
    }

    @Test
    fun theNewestPackagesAreInstalledAndALaterOneWaitsForTheBackground() {
        BackendStandIn().use { backend ->
            update(backend)
            assertEquals("1.1.0", CommonCache.instance.web)
            assertEquals("2.0.1", CommonCache.instance.contract)

            publish(backend, """{"mode":"web","version":"1.10.0","files":{"index.html":"v1.10.0"}}""")
            update(backend)
            assertEquals("1.1.0", CommonCache.instance.web)

            runBlocking {
                OfflineWorkManager.updateOfflinePackages(mapOf(ModeConfig.Web to CommonCache.instance.web)).join()
            }
            assertEquals("1.10.0", CommonCache.instance.web)
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareHost() = AndroidHost.prepare()
    }
}
