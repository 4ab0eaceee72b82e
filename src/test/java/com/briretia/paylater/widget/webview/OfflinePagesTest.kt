package com.briretia.paylater.widget.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.network.ApiFactory
import com.briretia.offlinepackage.work.OfflineWorkManager
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.weboffline.WebOfflineProvider
import com.briretia.paylater.weboffline.WebOfflineTask
import com.briretia.paylater.weboffline.WebOfflineViewModel
import java.io.File
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflinePagesTest : BackendTest() {
    /** Installs the stand-in's packages the way the splash screen does. */
    private fun installPackages() = runBlocking {
        OfflineWorkManager.addTask("splash", WebOfflineTask(ApiFactory(backend.baseUrl)))
        OfflineWorkManager.start("splash", true).join()
    }

    /** Opens [url] in the generic web page and returns its web view. */
    private fun openPage(url: String): WebView {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", Argument(loadURL = url)).navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val page = Robolectric.buildActivity(DefaultWebViewActivity::class.java, intent).setup().get()
        return page.findViewById<WebViewLayout>(R.id.web_view_layout).webView!!
    }

    /** Asks the page's web client for [url] the way WebView does before fetching it. */
    private fun WebView.intercept(url: String, mainFrame: Boolean = false) =
        shadowOf(this).webViewClient.shouldInterceptRequest(this, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun theLegacyUpdateInstallsThePackagesTheBackendListsAndTheirPagesGetFilesFromDisk() {
        // The legacy update, started the way its callers (an older splash, the debug screen) start it.
        WebOfflineViewModel(WebOfflineProvider.webOfflineRepo).check()
        val filesDir = RuntimeEnvironment.getApplication().filesDir.path
        val web = idleUntil(20_000) { CommonCache.instance.h5Path?.takeIf { it.startsWith(filesDir) } }
        val comm = idleUntil(20_000) { CommonCache.instance.commonPath?.takeIf { it.startsWith(filesDir) } }
        assertEquals("1.1.0", CommonCache.instance.h5Version)
        assertTrue(File(web, "index.html").readText().contains("v1.1.0"))
        val downloads = backend.state().getJSONArray("offline_downloads").toString()
        assertTrue(downloads, downloads.contains("{\"mode\":\"comm\",\"version\":\"1.0.3\"}"))

        // A page under the H5 package's online folder gets the shared files from the unzipped package.
        val pageUrl = "${backend.baseUrl}offline/cdn/web/1.1.0/dist/index.html"
        val webView = openPage(pageUrl)
        assertNull(webView.intercept(pageUrl, mainFrame = true))
        val script = webView.intercept("https://127.0.0.1/offline/cdn/comm/${CommonCache.instance.commonVersion}/dist/common.js")!!
        assertEquals(File(comm, "dist/common.js").readText(), script.data.reader().readText())
        assertEquals("window.COMMON='1.0.3';", File(comm, "dist/common.js").readText())
    }

    @Test
    fun aPackagePageGetsTheSharedFilesFromDiskAndEverythingElseFromTheNetwork() {
        installPackages()
        val pageUrl = CommonCache.instance.webOfflineUrl + "/index.html"
        val comm = CommonCache.instance.comm
        // The shared package's CDN folder, as a page on the production CDN (https) names it.
        val cdn = "https://127.0.0.1/offline/cdn/comm"

        val webView = openPage(pageUrl)
        assertNull(webView.intercept(pageUrl, mainFrame = true))
        val script = webView.intercept("$cdn/$comm/dist/common.js")!!
        assertEquals("application/javascript", script.mimeType)
        assertEquals("*", script.responseHeaders["access-control-allow-origin"])
        assertEquals("window.COMMON='$comm';", script.data.reader().readText())
        assertEquals("text/css", webView.intercept("$cdn/$comm/dist/common.css")!!.mimeType)

        // Not in the package, another version, outside its folder: the network serves them.
        assertNull(webView.intercept("$cdn/$comm/dist/missing.js"))
        assertNull(webView.intercept("$cdn/0.0.1/dist/common.js"))
        assertNull(webView.intercept("$cdn/$comm/../../web/${CommonCache.instance.web}/dist/index.html"))

        // A page on a host no package belongs to gets nothing from disk.
        val other = openPage("https://example.org/help")
        assertNull(other.intercept("https://example.org/help", mainFrame = true))
        assertNull(other.intercept("$cdn/$comm/dist/common.js"))
    }

    @Test
    fun aPageOnTheAppConfigsOfflineHostGetsItsFilesFromTheInstalledH5Folder() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "h5-config").apply { File(this, "assets").mkdirs() }
        File(dir, "index.html").writeText("<html>kyc</html>")
        File(dir, "assets/app.js").writeText("window.KYC=1;")
        CommonCache.instance.h5Path = dir.path
        val host = "https://com.briretia.native_web_offline"

        val webView = openPage("$host/kyc?type=BNPL")
        // The page (one of its own routes) is the package's single entry page; its files come from the assets folder.
        assertEquals("<html>kyc</html>", webView.intercept("$host/kyc?type=BNPL", mainFrame = true)!!.data.reader().readText())
        assertEquals("window.KYC=1;", webView.intercept("$host/app.js")!!.data.reader().readText())
    }
}
