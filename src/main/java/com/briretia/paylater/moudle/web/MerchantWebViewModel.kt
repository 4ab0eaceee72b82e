/*
 * Backs a merchant web page screen by turning MerchantAction events into view-state copies,
 * one-shot effects (loading, toasts, tracking) and events through AbstractMviViewModel. Merchant
 * details fetched by brand id are stored in the SavedStateHandle under "onlineMerchantInfo". That
 * stored object is the only source for favorite lookups, so the Init action's fetch must finish
 * before favorite checks can find anything. Saving or removing a favorite builds a request from
 * either an existing favorite page or the page's Open Graph preview, sends it through WebViewRepo,
 * then updates the stored favoritePages list and the button state to match. Two persisted MMKV
 * flags record whether the promotion and voucher tips were shown, and they decide whether those
 * tips are offered again.
 */
package com.briretia.paylater.moudle.web

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.imgcrawler.LinkPreviewHelper
import com.briretia.commonbiz.imgcrawler.OpenGraphData
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.network.AfMerchantLoadChainReq
import com.briretia.commonbiz.network.FavoriteMerchantUrlReq
import com.briretia.commonbiz.network.FavoritePage
import com.briretia.commonbiz.network.OnlineMerchantInfo
import com.briretia.commonbiz.user.AtomeCardInfo
import com.briretia.commonbiz.user.UserInfo
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastType
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.widget.webview2.Argument
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import proto.ActionOuterClass
import storage.ProcessStorage

/**
 * Receives the repositories and saved state; the initial MerchantViewState goes to the base class,
 * and every later change is a setState copy of the current state.
 */
class MerchantWebViewModel(
    private val webViewRepo: WebViewRepo,
    private val userRepo: UserRepo,
    private val savedStateHandle: SavedStateHandle
) : AbstractMviViewModel<MerchantViewState, MerchantAction, MerchantEvent>(MerchantViewState()) {

    /**
     * Created on first use, so the helper exists only once a page that is not yet a favorite is
     * being saved.
     */
    private val linkPreviewHelper by lazy {
        LinkPreviewHelper()
    }
    /** The url of the last favorite check, looked up again once the merchant info arrives. */
    private var favoriteCheckUrl: String? = null
    /**
     * Both tip flags live in this one MMKV instance and survive process restarts; each reads false
     * until its action marks it true.
     */
    private val mmkv: MMKV = ProcessStorage.getInstance().getMmkv("VOUCHER_TIP_SHOWED")
    private fun setPromotionTipShowed(isShow: Boolean) {
        mmkv.putBoolean("PROMOTION_TIP_SHOWED", isShow)
    }
    private fun isPromotionTipShowed(): Boolean = mmkv.getBoolean("PROMOTION_TIP_SHOWED", false)

    private fun setVoucherTipShowed(isShow: Boolean) {
        mmkv.putBoolean("VOUCHER_TIP_SHOWED", isShow)
    }
    private fun isVoucherTipShowed(): Boolean = mmkv.getBoolean("VOUCHER_TIP_SHOWED", false)

    /**
     * Returns null until setOnlineMerchantInfo has stored a value, so favorite lookups find
     * nothing and a new save sends an empty merchantId.
     */
    fun getOnlineMerchantInfo(): OnlineMerchantInfo? = savedStateHandle["onlineMerchantInfo"]

    /**
     * Toggles a favorite: getParamByUrl picks SAVE or REMOVE, the request runs on the IO
     * dispatcher, and the success branch keeps the stored favoritePages list in step with the
     * reply. A null or empty url does nothing, and the optional callback receives the action
     * string of the request sent.
     */
    fun saveOrRemoveUrl(url: String?, title: String? = null, onSuccessCallback: ((action: String?) -> Unit)? = null) {
        if (url.isNullOrEmpty()) {
            return
        }
        // Assigned inside flatMapLatest before the request runs, so the success handler can tell a
        // SAVE from a REMOVE.
        var param: FavoriteMerchantUrlReq? = null
        viewModelScope.launch(Dispatchers.IO) {
            getParamByUrl(url, title)
                .flatMapLatest {
                    param = it
                    webViewRepo.favoriteMerchantUrl(it)
                }.asResource()
                .onSuccess {
                    sendCommonEvent(CommonEvent.ShowLoading(false))
                    // A null reply only clears loading, with no callback, state change or message.
                    if (it != null) {
                        onSuccessCallback?.invoke(param?.action)
                        if (param?.action == "SAVE") {
                            // The returned page is appended to the stored merchant info, so a
                            // later CheckFavorite on the same url finds it.
                            getOnlineMerchantInfo()?.favoritePages?.add(it)
                            setState { copy(merchantButtonState = merchantButtonState.copy(showFavorite = true)) }
                            sendEvent(MerchantEvent.FavoriteSaved(StringUtils.getString(R.string.inspiration_item_is_saved)))
                        } else {
                            // The removal is applied only when the reply echoes the requested url;
                            // otherwise list, state and toast are all skipped.
                            if (it.url == url) {
                                val findFavoritePage = findFavoritePage(it.url)
                                if (findFavoritePage != null) {
                                    getOnlineMerchantInfo()?.favoritePages?.remove(findFavoritePage)
                                }
                                setState { copy(merchantButtonState = merchantButtonState.copy(showFavorite = false)) }
                                sendCommonEvent(CommonEvent.ShowToast(ToastType.SUC, StringUtils.getString(R.string.web_item_is_removed)))
                            }
                        }
                    }
                }.onError { _, _, message ->
                    sendCommonEvent(CommonEvent.ShowLoading(false))
                    // The resource's error message is shown unchanged in a failure toast.
                    sendCommonEvent(CommonEvent.ShowToast(ToastType.FAIL, message))
                }.onLoading {
                    sendCommonEvent(CommonEvent.ShowLoading(true))
                }.collect()
        }
    }

    /**
     * A url already in the stored favorites yields a REMOVE request built from that page's stored
     * fields, with no crawl; any other url yields a SAVE request built from its Open Graph data.
     */
    private fun getParamByUrl(url: String, title: String?): Flow<FavoriteMerchantUrlReq> {
        val findFavoritePageByUrl = findFavoritePage(url)
        if (findFavoritePageByUrl != null) {
            return flow {
                emit(
                    FavoriteMerchantUrlReq(
                        merchantBrandId = findFavoritePageByUrl.merchantBrandId,
                        title = findFavoritePageByUrl.title,
                        url = findFavoritePageByUrl.url,
                        action = "REMOVE",
                        imageUrl = findFavoritePageByUrl.imageUrl
                    )
                )
            }
        }
        // Whether the crawl finishes or times out, exactly one OpenGraphData is emitted, so a SAVE
        // request is always produced.
        return flow {
            // Falls back to empty preview data when crawling the page takes longer than 3 seconds
            withTimeoutOrNull(3000L) {
                emit(linkPreviewHelper.getOpenGraph(url))
            } ?: emit(OpenGraphData())
        }.flowOn(Dispatchers.IO).flatMapLatest { openGraphData ->
            flow {
                emit(
                    FavoriteMerchantUrlReq(
                        merchantBrandId = getOnlineMerchantInfo()?.id ?: "",
                        title = if (openGraphData.title.isNullOrEmpty()) {
                            title
                        } else {
                            openGraphData.title
                        },
                        url = url,
                        action = "SAVE",
                        imageUrl = openGraphData.image
                    )
                )
            }
        }
    }

    /**
     * Dispatches each MerchantAction; processAction casts every incoming UiAction before calling this.
     */
    protected fun handleAction(action: MerchantAction) {
        when (action) {
            MerchantAction.Loading -> {
                setState {
                    copy(isLoading = true)
                }
            }

            is MerchantAction.Init -> {
                val argument: Argument? = action.argument
                // The brand id is used only if the extra value is a String; anything else becomes
                // null and the fetch returns early.
                val merchantBrandId = argument?.extra?.get("merchantBrandId")
                fetchMerchantBrandById(merchantBrandId as? String)
                // The wrapped argument sits in state for 2000 ms and is then replaced by
                // wrapArgument(null).
                viewModelScope.launch {
                    setState {
                        copy(argument = wrapArgument(action.argument))
                    }
                    delay(2000)
                    setState {
                        copy(argument = wrapArgument(null))
                    }
                }
            }

            // These only persist the flags; the tip visibility in state is recomputed only on the
            // next merchant fetch.
            MerchantAction.PromotionTipShowed -> {
                setPromotionTipShowed(true)
            }

            MerchantAction.VoucherTipShowed -> {
                setVoucherTipShowed(true)
            }

            is MerchantAction.ShowAtomeCard -> {
                // Takes the first card whose productLine matches; with no user info or no match
                // the state is still set with true and a null card info.
                val userInfo: UserInfo? = userRepo.getUserInfo()
                val atomeCardInfo: AtomeCardInfo? =
                    userInfo?.cardInfoList?.firstOrNull { it.productLine == action.productLine }
                setState {
                    copy(
                        atomeCardState = AtomeCardState(
                            true,
                            atomeCardInfo = atomeCardInfo
                        )
                    )
                }
            }

            is MerchantAction.CheckFavorite -> {
                favoriteCheckUrl = action.url
                // Before merchant info is stored this always sets showFavorite to false, because
                // the lookup returns null; the merchant fetch looks the url up again.
                val findFavoritePageByUrl = findFavoritePage(action.url)
                setState {
                    copy(
                        merchantButtonState = this.merchantButtonState.copy(showFavorite = findFavoritePageByUrl != null)
                    )
                }
            }

            is MerchantAction.SaveOrRemoveUrl -> {
                saveOrRemoveUrl(action.url, action.title)
            }
        }
    }

    /**
     * Exact string match against stored page urls; missing merchant info or favorites yields null.
     */
    private fun findFavoritePage(url: String?): FavoritePage? {
        val favoritePages = getOnlineMerchantInfo()?.favoritePages
        return favoritePages?.firstOrNull { it.url == url }
    }

    private fun fetchMerchantBrandById(merchantBrandId: String?) {
        if (merchantBrandId.isNullOrEmpty()) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            webViewRepo.fetchOnlineMerchantInfo(merchantBrandId)
                .asResource()
                .onSuccess {
                    // Storing happens before the null check, so a null reply clears previously
                    // stored merchant info.
                    setOnlineMerchantInfo(it)
                    if (it == null) {
                        return@onSuccess
                    }
                    trackMerchantButtons(it)
                    // The guidance type is matched to the enum by name; a missing type becomes "",
                    // valueOf throws, the option is null and the information button is hidden.
                    val paymentOption = try {
                        WebViewBottomBarPaymentOption.valueOf(it.guidanceInfo?.extra?.type ?: "")
                    } catch (e: Throwable) {
                        null
                    }
                    // The button state is rebuilt rather than copied, so any field not passed
                    // here takes its constructor default; showFavorite keeps its earlier value, or
                    // turns true when the page last checked is among the merchant's favorite pages.
                    setState {
                        copy(
                            merchantButtonState = MerchantButtonState(
                                showFavorite = merchantButtonState.showFavorite || findFavoritePage(favoriteCheckUrl) != null,
                                isShowInformation = paymentOption != null,
                                isShowInstore = true,
                                isShowFavorite = true,
                                isShowPromo = hasPromo(it),
                                isShowVoucherTips = shouldShowVoucherTip(it),
                                hasBannersNotShown = hasBannersWithoutPromo(it),
                                isShowPromotionTips = shouldShowPromotionTip(it),
                                promoCount = it.totalPromoCount,
                                bannersCount = it.banners?.size ?: 0,
                                isMhpOption = isMhpPaymentOption(paymentOption),
                                paymentOption = PaymentOptionItem(
                                    showBindingCard = !isMhpPaymentOption(paymentOption),
                                    onlineMerchantInfo = it,
                                    option = paymentOption
                                )
                            )
                        )
                    }
                }
                .onError { _, _, _ ->
                }
                .collect()
        }
    }

    /**
     * Only for a merchant with banners and no promos, and only until the tip is marked shown.
     */
    private fun shouldShowPromotionTip(onlineMerchantInfo: OnlineMerchantInfo): Boolean {
        return hasBannersWithoutPromo(onlineMerchantInfo) && !isPromotionTipShowed()
    }

    /**
     * For any merchant with at least one promo, until the voucher tip is marked shown.
     */
    private fun shouldShowVoucherTip(onlineMerchantInfo: OnlineMerchantInfo): Boolean {
        return hasPromo(onlineMerchantInfo) && !isVoucherTipShowed()
    }

    private fun isMhpPaymentOption(option: WebViewBottomBarPaymentOption?) = option == WebViewBottomBarPaymentOption.MHP_PAY_WITH_ATOME

    /**
     * Like the tracking below, this needs totalPromoCount 0 or less and a non-empty banners
     * list.
     */
    private fun hasBannersWithoutPromo(onlineMerchantInfo: OnlineMerchantInfo) = onlineMerchantInfo.totalPromoCount <= 0 && onlineMerchantInfo.banners.isNullOrEmpty().not()

    private fun hasPromo(onlineMerchantInfo: OnlineMerchantInfo) = onlineMerchantInfo.totalPromoCount > 0

    /**
     * Always sends the button-show event immediately, then either a voucher-count event when
     * promos exist or a promotion-button event when banners are non-empty. Null values reach the
     * params as the string "null" through toString.
     */
    private fun trackMerchantButtons(onlineMerchantInfo: OnlineMerchantInfo?) {
        val atomeCardButtonParams = mapOf(
            "buttonType" to onlineMerchantInfo?.guidanceInfo?.extra?.type.toString(),
            "afMerchantPlatform" to onlineMerchantInfo?.afMerchantPlatform.toString(),
        )
        sendCommonEvent(
            CommonEvent.PostEvent(
                ActionOuterClass.Action.AtomeCardButtonShow,
                extraMap = atomeCardButtonParams,
                immediately = true
            )
        )
        if ((onlineMerchantInfo?.totalPromoCount ?: 0) > 0) {
            val availableVoucherNumParams = mapOf(
                "availableVoucherNum" to onlineMerchantInfo?.totalPromoCount.toString(),
                "merchantBrandId" to onlineMerchantInfo?.id
            )
            sendCommonEvent(
                CommonEvent.PostEvent(
                    ActionOuterClass.Action.AvailableVoucherNumShow,
                    extraMap = availableVoucherNumParams
                )
            )
        } else {
            if (onlineMerchantInfo?.banners.isNullOrEmpty().not()) {
                // The tag text is attached only after the promotion tip flag is set; before that
                // it is null.
                val promotionTag = if (isPromotionTipShowed()) {
                    StringUtils.getString(R.string.webview_card_promotion_and_rewards_tips)
                } else {
                    null
                }
                val promotionButtonObserveParams = mapOf(
                    "numberDisplayed" to onlineMerchantInfo?.banners?.size.toString(),
                    "promotionTag" to promotionTag
                )
                sendCommonEvent(
                    CommonEvent.PostEvent(
                        ActionOuterClass.Action.PromotionButtonObserve,
                        extraMap = promotionButtonObserveParams
                    )
                )
            }
        }
    }

    /**
     * Every reader goes through getOnlineMerchantInfo, so this key is the shared store for
     * merchant details and their favorite pages.
     */
    fun setOnlineMerchantInfo(onlineMerchantInfo: OnlineMerchantInfo?) {
        savedStateHandle["onlineMerchantInfo"] = onlineMerchantInfo
    }

    /**
     * An action that is not a MerchantAction makes this cast throw ClassCastException.
     */
    override fun processAction(uiAction: UiAction) {
        handleAction(uiAction as MerchantAction)
    }

    /**
     * Sends the merchant id, tracking url and redirect chain; the result is collected only to run
     * the request and is not read.
     */
    fun afMerchantUrlLoadChain(merchantBrandId: String, trackingUrl: String, redirectUrls: List<String>) {
        viewModelScope.launch {
            webViewRepo.afMerchantUrlLoadChain(AfMerchantLoadChainReq(merchantBrandId, trackingUrl, redirectUrls)).asResource()
                .collect()
        }
    }
}
