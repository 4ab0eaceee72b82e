package com.briretia.paylater.moudle.web

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.AndroidHost.idleUntil
import com.briretia.paylater.BackendTest
import com.briretia.paylater.R
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The merchant page behind /path/merchant_web_view, on the merchant data of the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MerchantWebViewPageTest : BackendTest() {
    /**
     * collectChain defaults to false, and only the redirect-chain test sets it. The route is
     * checked to resolve to MerchantWebViewActivity before that activity is built from its intent.
     */
    private fun open(brandId: String, url: String, collectChain: Boolean = false): MerchantWebViewActivity {
        ARouter.getInstance().build("/path/merchant_web_view")
            .withSerializable(
                "arguments",
                Argument(loadURL = url, title = "Shoe Shop", extra = mapOf("merchantBrandId" to brandId, "shouldCollectUrlChain" to collectChain))
            ).navigation()
        val intent = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertEquals(MerchantWebViewActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MerchantWebViewActivity::class.java, intent).setup().get()
    }

    private val MerchantWebViewActivity.webView get() = findViewById<WebViewLayout>(R.id.web_view_layout).webView!!

    /** The page's web view client told that [url] finished loading, as the web view tells it. */
    private fun MerchantWebViewActivity.finishLoading(url: String) {
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    private fun MerchantWebViewActivity.sheetRows(tag: String): List<TextView> {
        // Only the fragment is waited for; its view is read right after with requireView. Each row
        // is cast to TextView, so a row of any other type throws.
        val sheet = idleUntil { supportFragmentManager.findFragmentByTag(tag) as? DialogFragment }
        return sheet.requireView().findViewById<LinearLayout>(R.id.merchant_sheet_rows).children.map { it as TextView }.toList()
    }

    private fun favourites(brandId: String) = backend.state().getJSONObject("favorite_pages").optJSONArray(brandId)

    @Test
    fun theRouteLoadsTheMerchantsUrlAndItsBarSavesThePageAndShowsTheUsersCard() {
        // Stores, with a synchronous commit, a signed-in user whose card list has the product line
        // CARD before the page opens. That line is the single row the card sheet shows at the end
        // of the test.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserRepo.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(UserRepo.KEY_USER_INFO, """{"userId":"u-1","cardInfoList":[{"productLine":"CARD"}]}""").commit()
        // totalPromoCount 3 becomes the voucher count text "3", and guidanceInfo.displayText
        // becomes the card button's text.
        backend.post(
            "__stub/merchants",
            """{"id": "m-shoes", "totalPromoCount": 3, "guidanceInfo": {"displayText": "Pay with card", "extra": {"type": "MHP_PAY_WITH_ATOME_CARD"}}}"""
        )
        val url = AppEnv.getBaseUrl() + "shop/shoes"
        val page = open("m-shoes", url)
        assertEquals(url, shadowOf(page.webView).lastLoadedUrl)
        // The merchant's header shows while the page starts.
        assertEquals("Shoe Shop", idleUntil { page.findViewById<TextView>(R.id.merchant_loading_title).takeIf { it.isShown } }.text)

        // The bar comes from the stand-in's merchant: its vouchers and its pay button.
        idleUntil { page.findViewById<View>(R.id.merchant_bar_save).takeIf { it.isShown } }
        assertEquals("3", page.findViewById<TextView>(R.id.merchant_bar_voucher_count).text)
        val cardButton = page.findViewById<TextView>(R.id.merchant_bar_card)
        assertEquals("Pay with card", cardButton.text)

        page.findViewById<View>(R.id.merchant_bar_save).performClick()
        // isSelected marks the page as saved. The save goes through the backend, so the test polls
        // until the button turns selected.
        idleUntil { page.findViewById<View>(R.id.merchant_bar_save).takeIf { it.isSelected } }
        assertEquals(url, favourites("m-shoes").getJSONObject(0).getString("url"))

        // The signed-in user holds the card, so paying with it shows that card.
        cardButton.performClick()
        assertEquals("CARD", page.sheetRows("AtomeCardInfoBottomSheet").single().text)
    }

    @Test
    fun aSavedPageIsOpenedFromTheMenuAndRemovedWithTheSaveButton() {
        val saved = seedBookSale()
        val page = open("m-books", AppEnv.getBaseUrl() + "shop/books")
        idleUntil { page.findViewById<View>(R.id.merchant_bar_menu).takeIf { it.isShown } }

        page.findViewById<View>(R.id.merchant_bar_menu).performClick()
        // The first row of the merchant info sheet opens the sheet listing saved pages.
        page.sheetRows("MerchantInfoBottomSheet")[0].performClick()
        val row = page.sheetRows("MerchantSavePagesBottomSheet").single()
        assertEquals("Book sale", row.text)
        row.performClick()
        idleUntil { shadowOf(page.webView).lastLoadedUrl.takeIf { it == saved } }

        // The opened page is a saved one, and the save button takes it off the stand-in's list.
        page.finishLoading(saved)
        val save = idleUntil { page.findViewById<View>(R.id.merchant_bar_save).takeIf { it.isSelected } }
        save.performClick()
        idleUntil { save.takeIf { !it.isSelected } }
        // Removal empties the brand's array but leaves it in place, so its length is 0, not null.
        assertEquals(0, favourites("m-books").length())
    }

    @Test
    fun theRedirectChainIsReportedOnceWhenThePageFinishes() {
        backend.post("__stub/merchants", """{"id": "m-travel"}""")
        val tracking = AppEnv.getBaseUrl() + "track/travel"
        val landing = AppEnv.getBaseUrl() + "shop/travel"
        val page = open("m-travel", tracking, collectChain = true)
        val client = shadowOf(page.webView).webViewClient
        // A main-frame, non-redirect request for the tracking URL, then a start and two finishes
        // on the landing URL. The expected chain is [tracking, landing].
        client.shouldOverrideUrlLoading(page.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(tracking)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        client.onPageStarted(page.webView, landing, null)
        page.finishLoading(landing)
        // The second finish checks that the report is not sent twice.
        page.finishLoading(landing)

        val clicks = idleUntil { backend.state().getJSONArray("af_user_clicks").takeIf { it.length() > 0 } }
        // After the first report arrives, the pause gives a late second report time to show up
        // before the count is checked as 1.
        Thread.sleep(300)
        assertEquals(1, backend.state().getJSONArray("af_user_clicks").length())
        val click = clicks.getJSONObject(0)
        assertEquals("m-travel", click.getString("merchantBrandId"))
        assertEquals(tracking, click.getString("trackingUrl"))
        assertEquals(listOf(tracking, landing), click.getJSONArray("redirectUrls").let { a -> List(a.length()) { a.getString(it) } })
    }
}

/** The backend holds merchant m-books with one saved page, "Book sale"; returns that page's url. */
internal fun seedBookSale(): String {
    BackendTest.backend.post("__stub/merchants", """{"id": "m-books"}""")
    val saved = AppEnv.getBaseUrl() + "shop/books/sale"
    BackendTest.backend.post(
        "api/content-operation/merchant-brands/favorite-page",
        """{"merchantBrandId": "m-books", "url": "$saved", "title": "Book sale", "action": "SAVE"}"""
    )
    return saved
}
