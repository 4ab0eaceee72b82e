/*
 * Hosts a merchant web page with a toolbar, a bottom action bar and several bottom sheets, and
 * optionally records the chain of URLs the page redirects through. Its view model's state drives
 * the toolbar, the bottom bar, a card-info sheet and keyboard auto-fill, while taps on the bar are
 * turned back into view model actions or deep links. Page-load callbacks from the web view client
 * feed both the view model (the current URL) and the URL-chain collector, which stops at the first
 * finished page or after a remote-configured period with no load events. The shared collection
 * state is one URL set, a timeout job and a flag that allows reporting only once.
 */
package com.briretia.paylater.moudle.web

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvi.base.flowOn
import com.briretia.commonbiz.network.OnlineMerchantInfo
import com.briretia.commonbiz.user.Address
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.visibleOrGone
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.utils.cancelJob
import com.briretia.paylater.utils.loadImage
import com.briretia.paylater.utils.showActionToast
import com.briretia.paylater.widget.webview.ui.sheet.AtomeCardInfoBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.CardApplyBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.MerchantInfoBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.MerchantOutletsBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.MerchantPromotionBannersBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.MerchantRewardsPagesBottomSheet
import com.briretia.paylater.widget.webview.ui.sheet.MerchantSavePagesBottomSheet
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import databinding.FragmentWebViewBinding
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action
import proto.Page
import com.briretia.core.service.IRemoteConfigService
import timber.log.Timber
import tooltip.MerchantViewStateTooltip
import com.briretia.paylater.widget.webview2.WebViewProvider

@Route(
    path = "/path/merchant_web_view"
)
class MerchantWebViewActivity : Hilt_MerchantWebViewActivity() {

    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    @Inject
    lateinit var iRemoteConfigService: IRemoteConfigService

    @Inject
    lateinit var userRepo: UserRepo

    /**
     * Both view models are scoped to this activity; the second one builds the web view config and
     * supplies delivery auto-fill data.
     */
    private val viewModel: MerchantWebViewModel by viewModels()
    private val webViewModel: WebViewModel by viewModels()
    /**
     * Lazy, so the intent is read only when it is first used; this is null when the extra is
     * missing or is not a String.
     */
    private val merchantBrandId by lazy { readMerchantBrandId() }
    private val argument: Argument? by lazy { readArgument() }
    /**
     * Built at construction time because the lazily created layout helper and the web view host
     * both take this same bridge instance.
     */
    private val webViewBridge = WebViewBridge(this)
    private val layoutHelper by lazy { createLayoutHelper() }

    /**
     * A linked set from mutableSetOf, so a URL seen at several load stages is stored once, in the
     * order it first appeared.
     */
    private val collectedUrls = mutableSetOf<String>()
    private var urlCollectionJob: Job? = null
    /**
     * Copied from the argument in setupViews; turned off for good by the first finishUrlCollection
     * call.
     */
    private var shouldCollectUrlChain = false

    override fun getLayoutId() = R.layout.layout_web_view_default

    private fun onEvent(event: MerchantEvent) {
        // A toast event shows its message with an action labelled by the save-page string, and
        // that action opens the saved-pages sheet.
        when (event) {
            is MerchantEvent.FavoriteSaved -> event.message.showActionToast(
                StringUtils.getString(R.string.web_merchant_save_page),
                50F,
                ::showSavePagesSheet
            )
        }
    }

    override fun initData() {
        // Runs with a null argument when the intent carries no usable extra.
        viewModel.sendAction(MerchantAction.Init(argument))
    }

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        setupViews(binding)
        observerUiState()
        viewModel.collectUiEvent(this, ::onEvent)
    }

    private fun observerUiState() {
        // Each lookup tolerates a null toolbar binding and then leaves that view untouched.
        viewModel.flowOn(this, MerchantViewState::argument) { state ->
            layoutHelper.toolbarBinding()?.root?.visibleOrGone(state != null)
            layoutHelper.toolbarBinding()?.titleView?.text = state?.title
            layoutHelper.toolbarBinding()
                ?.iconView
                ?.loadImage(state?.extra?.get("merchantLogo") as? String)
        }
        viewModel.flowOn(this, MerchantViewState::merchantButtonState) { state ->
            val layoutBinding = layoutHelper.bottomLayout() ?: return@flowOn
            layoutBinding.visibleOrGone(state.isShowInstore)
            layoutBinding.showSaveButton(state.isShowFavorite)
            layoutBinding.showMenuButton(state.isShowInstore)
            if (state.isShowPromo) {
                layoutBinding.setVoucherCount(state.promoCount)
                // When both isShowPromo and hasBannersNotShown are set, the promotion listener is
                // registered later on the same view and is the one left in place.
                layoutBinding.setVoucherClickListener {
                    MerchantRewardsPagesBottomSheet()
                        .show(supportFragmentManager, "MerchantRewardsPagesBottomSheet")
                    AnalyticsTracker.track(
                        Action.AvailableVoucherNumClick,
                        params = mutableMapOf(
                            "availableVoucherNum" to state.promoCount.toString(),
                            "merchantBrandId" to merchantBrandId
                        )
                    )
                }
            }
            if (state.isShowVoucherTips) {
                MerchantViewStateTooltip().show(
                    binding.webViewLayout,
                    layoutBinding.getVoucherImageView(),
                ) { }
                // Dispatched right after the tooltip is shown, so the view model learns it was
                // displayed.
                viewModel.sendAction(MerchantAction.VoucherTipShowed)
            }
            if (state.hasBannersNotShown) {
                layoutBinding.setPromotionCount(state.bannersCount)
                layoutBinding.setVoucherClickListener {
                    MerchantPromotionBannersBottomSheet.show(supportFragmentManager)
                    AnalyticsTracker.track(
                        Action.PromotionButtonClick,
                        params = mutableMapOf(
                            "numberDisplayed" to state.bannersCount.toString(),
                            "promotionTag" to StringUtils.getString(R.string.webview_card_promotion_and_rewards_tips)
                        )
                    )
                }
            }
            if (state.isShowPromotionTips) {
                MerchantViewStateTooltip().show(
                    binding.webViewLayout,
                    layoutBinding.getVoucherImageView(),
                    StringUtils.getString(R.string.webview_card_promotion_and_rewards_tips)
                ) { }
                viewModel.sendAction(MerchantAction.PromotionTipShowed)
            }
            // Only ever turns the dot on; a false flag leaves the current visibility as it is.
            if (state.hasBannersNotShown) {
                layoutBinding.setMenuDotVisible(true)
            }
            if (state.isShowInformation) {
                val merchantInfo = state.paymentOption?.onlineMerchantInfo
                // Falls back to an empty label when the merchant info, its guidance info or its
                // text is null.
                val displayText = merchantInfo?.guidanceInfo?.displayText.orEmpty()
                layoutBinding.showCardButton(displayText) {
                    AnalyticsTracker.track(
                        Action.AtomeCardButtonClick,
                        params = mutableMapOf(
                            "buttonType" to merchantInfo?.guidanceInfo?.extra?.type.toString(),
                            "afMerchantPlatform" to merchantInfo?.afMerchantPlatform.toString()
                        )
                    )
                    // Reads the payment option from the state captured when this listener was set,
                    // not from any later emission.
                    handleCardButtonClicked(state.paymentOption?.option, merchantInfo)
                }
            }
            layoutBinding.setSaveState(state.showFavorite)
        }
        viewModel.flowOn(this, MerchantViewState::atomeCardState) { cardInfoBottomSheetState ->
            if (cardInfoBottomSheetState.show && cardInfoBottomSheetState.atomeCardInfo != null) {
                AtomeCardInfoBottomSheet.show(
                    supportFragmentManager,
                    cardInfoBottomSheetState.atomeCardInfo
                )
            }
        }
        viewModel.flowOn(this, MerchantViewState::merchantButtonState) { allow ->
            layoutHelper.keyBoardLayout()?.setAutoFillAttachAllowed(allow.isShowInstore)
        }
    }

    override fun pageInfo(): PageInfo? {
        // Logs the literal text "null" as the initial URL when no argument was passed.
        return PageInfo(
            Page.PageName.WebViewPage,
            mapOf("initialUrl" to (argument?.loadURL ?: "null"))
        )
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat
            .getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = true
        return false
    }

    private fun setupViews(binding: FragmentWebViewBinding) {
        // Must be set before load starts, because the page-load callbacks read this flag.
        shouldCollectUrlChain = argument?.shouldCollectUrlChain ?: false
        binding.webViewLayout.setup(webViewBridge, UiThemeMapper.from(argument?.uiTheme)) { host, provider ->
            createWebViewConfig(host, provider)
        }
        layoutHelper.attach(binding.webViewLayout)
        binding.webViewLayout.setUiStyleCallback(object : WebViewCallback {
            override fun onAutoFillClick() = handleDeliveryPopup()
            override fun onRetryClick() = binding.webViewLayout.reload()
        })
        // Without an argument the host is never asked to load, so the page stays empty.
        argument?.let { binding.webViewLayout.loadArgument(it) }
        layoutHelper.bottomLayout()?.setSaveClickListener { view -> onSaveClicked(view) }
        layoutHelper.bottomLayout()?.setMenuClickListener { view -> onMenuClicked(view) }
    }

    private fun handleDeliveryPopup(
        showCta: Boolean = true,
        addressInfo: Address? = null,
    ) {
        // The delivery data is fetched before the loading indicator is switched on, and each popup
        // callback switches it off again.
        lifecycleScope.launch {
            val autoFillData = webViewModel.loadDeliveryMap(addressInfo)
            LoadingUtils.showLoading(this@MerchantWebViewActivity)
            // showCta is passed for both of the first two flags; only the first popup callback
            // fills the form.
            DeliveryPopupHelper(this@MerchantWebViewActivity).show(
                showCta,
                showCta,
                autoFillData,
                {
                    LoadingUtils.hideLoading(this@MerchantWebViewActivity)
                    autoFillForm(autoFillData)
                },
                {
                    LoadingUtils.hideLoading(this@MerchantWebViewActivity)
                }
            )
        }
    }

    private fun createWebViewConfig(
        host: WebViewHost,
        provider: WebViewProvider
    ): IWebViewConfig {
        val configGenerator = WebViewConfig(
            host,
            provider,
            object : WebViewClientCallbacks() {
                // Each stage reports a non-null URL to the collector, so one navigation can report
                // REQUESTED, STARTED and FINISHED for the same or different URLs.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    if (url != null) {
                        onUrlLoadEvent(UrlLoadEvent(url, UrlLoadEvent.Stage.STARTED))
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    if (url != null) {
                        onUrlLoadEvent(UrlLoadEvent(url, UrlLoadEvent.Stage.REQUESTED))
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Reports the URL the web view currently holds rather than the callback's url
                    // argument, so the value can differ after a redirect.
                    viewModel.sendAction(
                        MerchantAction.CheckFavorite(
                            binding.webViewLayout.webView?.url
                        )
                    )
                    if (url != null) {
                        onUrlLoadEvent(UrlLoadEvent(url, UrlLoadEvent.Stage.FINISHED))
                    }
                }
            },
            webViewModel,
            jsBridgeFactory
        )
        return configGenerator
    }

    private fun createLayoutHelper(): WebViewLayoutHelper {
        return WebViewLayoutHelper(webViewBridge)
    }

    private fun handleCardButtonClicked(option: WebViewBottomBarPaymentOption?, merchant: OnlineMerchantInfo?) {
        // A null option and plain pay-with both leave the tap with no effect beyond the analytics
        // event already sent.
        when (option) {
            null,
            WebViewBottomBarPaymentOption.MHP_PAY_WITH_ATOME -> return

            WebViewBottomBarPaymentOption.MHP_PAY_WITH_ATOME_CARD -> {
                // Non-holders get the apply sheet instead of a card selection.
                if (userRepo.getUserInfo()?.cardInfoList?.any { it.productLine == "CARD" } == true) {
                    viewModel.sendAction(MerchantAction.ShowAtomeCard("CARD"))
                } else {
                    CardApplyBottomSheet.show(supportFragmentManager)
                }
            }

            WebViewBottomBarPaymentOption.MHP_PAY_WITH_BMI_CARD -> {
                viewModel.sendAction(MerchantAction.ShowAtomeCard("BMI_CARD"))
            }

            WebViewBottomBarPaymentOption.MHP_APPLY_FOR_BMI_CARD,
            WebViewBottomBarPaymentOption.MHP_APPLY_FOR_ATOME_VA_PAYLATER,
            WebViewBottomBarPaymentOption.MHP_PAY_WITH_ATOME_VA_PAYLATER -> lifecycleScope.launch(Dispatchers.IO) {
                deepLinkHandler.handleDeepLink(merchant?.guidanceInfo?.deeplink)
            }

            WebViewBottomBarPaymentOption.MHP_APPLY_FOR_ATOME_CARD -> {
                // Opens a fixed deep link that ignores the merchant info.
                lifecycleScope.launch(Dispatchers.IO) {
                    deepLinkHandler.handleDeepLink(
                        "https://app.shopcredit.example/entry?q=eyJ0eXBlIjoiRklOQU5DSUFMX0NBUkQiLCJzdGF0dXMiOiJFTkFCTEVEIiwicXVlcnkiOnt9LCJjb3VudHJ5Q29kZSI6IlNHIn0%3D"
                    )
                }
            }
        }
    }

    private fun autoFillForm(map: Map<String, Any?>) {
        // The map is wrapped as the single element of the argument array passed to the page's
        // autoFill handler.
        binding.webViewLayout.webView?.callHandler("autoFill", arrayOf<Any?>(map))
    }

    private fun readArgument(): Argument? {
        // API 33 added the typed getSerializableExtra; older releases use the untyped call, and
        // the safe cast gives null when the extra is of another type.
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("arguments", Argument::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("arguments") as? Argument
        }
    }

    private fun readMerchantBrandId(): String? {
        return argument?.extra?.get("merchantBrandId") as? String
    }

    private fun onSaveClicked(view: View) {
        // Sends the web view's current URL and title, both null when no web view is attached yet.
        viewModel.sendAction(
            MerchantAction.SaveOrRemoveUrl(
                binding.webViewLayout.webView?.url,
                binding.webViewLayout.webView?.title
            )
        )
    }

    private fun onMenuClicked(view: View) {
        // Tapping the menu before the merchant info has loaded does nothing.
        val info = viewModel.getOnlineMerchantInfo() ?: return
        MerchantInfoBottomSheet.show(supportFragmentManager, info)
            .setListener(object : MerchantInfoBottomSheet.Listener {
                override fun onSavePagesClick(v: View) {
                    showSavePagesSheet()
                }

                override fun onOutletsClick(v: View) {
                    MerchantOutletsBottomSheet.show(
                        supportFragmentManager,
                        info.offlineMerchants.orEmpty()
                    )
                }

                override fun onDeliveryClick(v: View) {
                    // Opens the delivery popup without its call to action and prefilled from the
                    // merchant's address.
                    handleDeliveryPopup(showCta = false, info.address)
                }
            })
    }

    private fun showSavePagesSheet() {
        MerchantSavePagesBottomSheet.show(supportFragmentManager)
        // Registering again under the same key replaces the earlier listener, and tying it to this
        // activity removes it when the activity is destroyed.
        supportFragmentManager.setFragmentResultListener(
            "MERCHANT_SAVE_PAGES_REQUEST_KEY",
            this
        ) { requestKey, result ->
            onSavePagesResult(requestKey, result)
        }
    }

    private fun onSavePagesResult(
        requestKey: String,
        result: Bundle
    ) {
        val url = result.getString("ACTION_URL_KEY")
        // Saved-page results without a URL are ignored.
        if (url != null) {
            binding.webViewLayout.webView?.loadUrl(url)
        }
    }

    // Collects the redirect chain until the page finishes loading or the timeout fires.
    private fun onUrlLoadEvent(event: UrlLoadEvent) {
        // Every event restarts the timeout, so it measures quiet time since the last load event
        // and not the total length of the chain; for example REQUESTED A, STARTED B, FINISHED B
        // leaves the set as {A, B}, size 2.
        if (shouldCollectUrlChain) {
            startUrlCollectionTimeout()
            if (collectedUrls.add(event.url)) {
                Timber.d("URL collected: ${event.stage}:${event.url}, total=${collectedUrls.size}")
            }
            // The pending timeout is cancelled before finishing so it cannot report a second time.
            if (event.stage == UrlLoadEvent.Stage.FINISHED) {
                urlCollectionJob.cancelJob()
                finishUrlCollection()
            }
        }
    }

    private fun startUrlCollectionTimeout() {
        urlCollectionJob.cancelJob()
        // Converts the remote-configured seconds to milliseconds; a setting of 5 gives 5000.
        val timeout = iRemoteConfigService.urlCollectionTimeoutSeconds * 1000L
        urlCollectionJob = lifecycleScope.launch(Dispatchers.Main) {
            delay(timeout)
            Timber.w("URL collection timeout after ${timeout}ms, collected ${collectedUrls.size} urls")
            // Runs only if no FINISHED event arrived within the window, and is marked as a
            // timeout.
            finishUrlCollection(isTimeout = true)
        }
    }

    private fun finishUrlCollection(isTimeout: Boolean = false) {
        // This guard makes reporting happen at most once, whichever path reaches it first.
        if (!shouldCollectUrlChain) return
        shouldCollectUrlChain = false
        reportUrlChain(isTimeout)
        // Cleared after reporting because reportUrlChain reads the set.
        collectedUrls.clear()
    }

    private fun reportUrlChain(isTimeout: Boolean) {
        val trackingUrl = argument?.loadURL.orEmpty()
        val brandId = argument?.extra?.get("merchantBrandId") as? String
        Timber.tag("quinn")
            .d("URL chain report: urls=${collectedUrls.joinToString()}, isTimeout=$isTimeout")
        // The chain goes to the view model only when a non-empty brand id exists and at least one
        // URL was collected; the analytics event below is sent either way.
        if (!brandId.isNullOrEmpty() && collectedUrls.isNotEmpty()) {
            viewModel.afMerchantUrlLoadChain(brandId, trackingUrl, collectedUrls.toList())
        }
        AnalyticsTracker.track(
            Action.ATOME_APP_DEBUG,
            params = mutableMapOf(
                "type" to "cashback_url_chain_collection",
                "trackingUrl" to trackingUrl,
                "isSuccess" to (!isTimeout).toString(),
                "isTimeout" to isTimeout.toString(),
                "timeoutConfig" to (iRemoteConfigService.urlCollectionTimeoutSeconds * 1000).toString()
            )
        )
    }
}
