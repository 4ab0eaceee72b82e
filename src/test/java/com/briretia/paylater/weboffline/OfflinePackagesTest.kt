/*
 * Checks how offline web packages are installed from the backend along two paths. The task path
 * runs a WebOfflineTask through OfflineWorkManager, and the legacy path runs
 * WebOfflineViewModel.check. Results are read from CommonCache and from the backend's recorded
 * checks and downloads. Each test runs against a fresh BackendStandIn inside use, and publish
 * changes what it offers before the next update. prepareHost runs once for the class, since this
 * class does not extend BackendTest.
 */
package com.briretia.paylater.weboffline

import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.network.ApiFactory
import com.briretia.offlinepackage.work.OfflineWorkManager
import com.briretia.paylater.AndroidHost
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendStandIn
import com.briretia.paylater.work.WorkerManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePackagesTest {
    private fun update(backend: BackendStandIn) = runBlocking {
        // Registers the task under the "splash" key and blocks until that start's job completes.
        OfflineWorkManager.addTask("splash", WebOfflineTask(ApiFactory(backend.baseUrl)))
        OfflineWorkManager.start("splash", true).join()
    }

    private fun publish(backend: BackendStandIn, json: String) {
        // The backend answers 200 when it accepts the package description.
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
            // A version published after the first install is not applied by a later splash start.
            assertEquals("1.1.0", CommonCache.instance.web)

            runBlocking {
                // Passing the installed web version makes this call install the newer 1.10.0.
                OfflineWorkManager.updateOfflinePackages(mapOf(ModeConfig.Web to CommonCache.instance.web)).join()
            }
            assertEquals("1.10.0", CommonCache.instance.web)
        }
    }

    /** Runs the legacy update (WebOfflineViewModel.check) against [backend] and waits until all four types are installed. */
    private fun legacyInstall(backend: BackendStandIn): WebOfflineViewModel {
        val repo = WebOfflineRepo(ApiFactory(backend.baseUrl), WebOfflineProvider.userRepo)
        val update = WebOfflineViewModel(repo).also { it.check() }
        val filesDir = RuntimeEnvironment.getApplication().filesDir.path
        // Waits with a 20_000 limit until all four cached paths lie inside filesDir; a null path
        // counts as not yet installed.
        idleUntil(20_000) {
            CommonCache.instance.run { listOf(h5Path, configPath, contractPath, commonPath) }
                .all { it?.startsWith(filesDir) == true }.takeIf { it }
        }
        return update
    }

    /**
     * Lists each web download as its version, plus " from X" when it was a patch, such as "1.2.0
     * from 1.1.0".
     */
    private fun webDownloads(backend: BackendStandIn) = backend.state().getJSONArray("offline_downloads").let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("mode") == "web" }
            .map { it.getString("version") + (it.optString("patchFrom").takeIf(String::isNotEmpty)?.let { from -> " from $from" } ?: "") }
    }

    @Test
    fun theLegacyUpdateDownloadsNoVersionAlreadyInstalledAndANewerOneAsAPatch() {
        BackendStandIn().use { backend ->
            val update = legacyInstall(backend)
            update.check()
            // Two logged checks show that the repeated check ran; the download list below shows it
            // fetched nothing new.
            idleUntil { backend.state().getJSONArray("offline_checks").length().takeIf { it == 2 } }

            publish(backend, """{"mode":"web","version":"1.2.0","files":{"index.html":"v1.2.0 page"}}""")
            update.check()
            val web = idleUntil(20_000) { CommonCache.instance.h5Path?.takeIf { it.contains("/1.2.0/") } }
            assertEquals("1.2.0", CommonCache.instance.h5Version)
            assertEquals("v1.2.0 page", File(web, "index.html").readText())
            // The first install downloaded 1.1.0 in full, and 1.2.0 arrived as a patch against it.
            assertEquals(listOf("1.1.0", "1.2.0 from 1.1.0"), webDownloads(backend))
        }
    }

    @Test
    fun aDamagedPackageLeavesTheInstalledOneInUse() {
        BackendStandIn().use { backend ->
            val update = legacyInstall(backend)
            publish(backend, """{"mode":"web","version":"1.2.0","files":{"index.html":"v1.2.0 page"},"damaged":true}""")
            update.check()
            // Waits until the "h5" worker reports failure before checking that nothing changed.
            idleUntil(20_000) { WorkerManager.instance.workState("h5").takeIf { it == "failure" } }
            assertEquals("1.1.0", CommonCache.instance.h5Version)
            assertTrue(File(CommonCache.instance.h5Path, "index.html").readText().contains("v1.1.0"))
            // The path 1.2.0 would take, made by swapping the version in the installed path, does
            // not exist.
            assertFalse(File(CommonCache.instance.h5Path!!.replace("1.1.0", "1.2.0")).exists())
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareHost() = AndroidHost.prepare()
    }
}
