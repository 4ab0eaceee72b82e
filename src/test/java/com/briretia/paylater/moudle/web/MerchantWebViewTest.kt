/*
 * Builds MerchantWebViewModel directly, with repositories on an ApiFactory at the backend's base
 * URL and an empty SavedStateHandle. Each test sends actions and reads getOnlineMerchantInfo and
 * uiState. One test checks that an unknown brand leaves no merchant info and no favourite button.
 * The other sends CheckFavorite right after Init, before the merchant has loaded, and expects the
 * saved state once it has.
 */
package com.briretia.paylater.moudle.web

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.widget.webview2.Argument
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MerchantWebViewTest : BackendTest() {
    private fun viewModel(): MerchantWebViewModel {
        val apiFactory = ApiFactory(AppEnv.getBaseUrl())
        return MerchantWebViewModel(
            WebViewRepo(apiFactory), UserRepo(RuntimeEnvironment.getApplication(), apiFactory), SavedStateHandle()
        )
    }

    private fun MerchantWebViewModel.open(brandId: String, url: String) =
        sendAction(MerchantAction.Init(Argument(loadURL = url, extra = mapOf("merchantBrandId" to brandId))))

    @Test
    fun anUnknownMerchantLeavesTheBarEmpty() {
        val page = viewModel()
        page.open("no-such-brand", AppEnv.getBaseUrl() + "shop")
        // When nothing arrives there is no value to wait for, so the test sleeps and then calls
        // idleUntil with a block that is already true before it checks for absence.
        Thread.sleep(500)
        idleUntil(1000) { true }
        assertNull(page.getOnlineMerchantInfo())
        assertFalse(page.uiState.value.merchantButtonState.isShowFavorite)
    }

    @Test
    fun aSavedPageCheckedBeforeTheMerchantArrivesShowsAsSaved() {
        val saved = seedBookSale()
        val page = viewModel()
        page.open("m-books", saved)
        // Sent right after Init, before any merchant info has come back. That ordering is the case
        // under test.
        page.sendAction(MerchantAction.CheckFavorite(saved))
        idleUntil { page.getOnlineMerchantInfo() }
        idleUntil { page.uiState.value.merchantButtonState.takeIf { it.isShowFavorite } }
        assertTrue(page.uiState.value.merchantButtonState.showFavorite)
    }
}
