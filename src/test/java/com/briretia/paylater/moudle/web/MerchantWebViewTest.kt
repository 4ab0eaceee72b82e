package com.briretia.paylater.moudle.web

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.widget.webview2.Argument
import org.junit.Assert.assertEquals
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

    private fun favourites(brandId: String) = backend.state().getJSONObject("favorite_pages").optJSONArray(brandId)

    @Test
    fun merchantInfoSetsTheBarAndAFavouriteIsSavedListedAndRemoved() {
        backend.post("__stub/merchants", """{"id": "m-shoes", "totalPromoCount": 2}""")
        val url = AppEnv.getBaseUrl() + "shop/shoes"
        val page = viewModel()
        page.open("m-shoes", url)
        val bar = idleUntil { page.uiState.value.merchantButtonState.takeIf { it.isShowFavorite } }
        assertEquals(2, bar.promoCount)
        assertTrue(bar.isShowPromo)
        assertEquals("m-shoes", page.getOnlineMerchantInfo()?.id)

        page.sendAction(MerchantAction.SaveOrRemoveUrl(url, "Shoes"))
        idleUntil { page.uiState.value.merchantButtonState.showFavorite.takeIf { it } }
        assertEquals("Shoes", favourites("m-shoes").getJSONObject(0).getString("title"))

        // The saved page comes back with the merchant on the next visit, and a second tap removes it.
        val again = viewModel()
        again.open("m-shoes", url)
        idleUntil { again.uiState.value.merchantButtonState.isShowFavorite.takeIf { it } }
        again.sendAction(MerchantAction.CheckFavorite(url))
        idleUntil { again.uiState.value.merchantButtonState.showFavorite.takeIf { it } }
        again.sendAction(MerchantAction.SaveOrRemoveUrl(url, "Shoes"))
        idleUntil { again.uiState.value.merchantButtonState.showFavorite.takeIf { !it } }
        assertEquals(0, favourites("m-shoes").length())
    }

    @Test
    fun anUnknownMerchantLeavesTheBarEmpty() {
        val page = viewModel()
        page.open("no-such-brand", AppEnv.getBaseUrl() + "shop")
        Thread.sleep(500)
        idleUntil(1000) { true }
        assertNull(page.getOnlineMerchantInfo())
        assertFalse(page.uiState.value.merchantButtonState.isShowFavorite)
    }
}
