/*
 * The merchant page's MVI types: what the page asks of MerchantWebViewModel, the state it keeps
 * (the Init argument, the bottom bar's buttons, the card sheet) and its one-shot events.
 */
package com.briretia.paylater.moudle.web

import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.ViewState
import com.briretia.commonbiz.network.OnlineMerchantInfo
import com.briretia.commonbiz.user.AtomeCardInfo
import com.briretia.paylater.widget.webview2.Argument

sealed class MerchantAction : UiAction {
    object Loading : MerchantAction()
    data class Init(val argument: Argument?) : MerchantAction()
    object PromotionTipShowed : MerchantAction()
    object VoucherTipShowed : MerchantAction()
    data class ShowAtomeCard(val productLine: String?) : MerchantAction()
    data class CheckFavorite(val url: String?) : MerchantAction()
    data class SaveOrRemoveUrl(val url: String?, val title: String?) : MerchantAction()
}

sealed class MerchantEvent : UiEvent {
    data class FavoriteSaved(val message: String) : MerchantEvent()
}

data class MerchantViewState(
    val isLoading: Boolean = false,
    val argument: Argument? = null,
    val merchantButtonState: MerchantButtonState = MerchantButtonState(),
    val atomeCardState: AtomeCardState = AtomeCardState(),
) : ViewState

/** The bottom bar as the merchant info sets it; showFavorite is whether the current URL is saved. */
data class MerchantButtonState(
    val isShowInformation: Boolean = false,
    val isShowInstore: Boolean = false,
    val isShowFavorite: Boolean = false,
    val isShowPromo: Boolean = false,
    val isShowVoucherTips: Boolean = false,
    val hasBannersNotShown: Boolean = false,
    val isShowPromotionTips: Boolean = false,
    val promoCount: Int = 0,
    val bannersCount: Int = 0,
    val isMhpOption: Boolean = false,
    val paymentOption: PaymentOptionItem? = null,
    val showFavorite: Boolean = false,
)

data class PaymentOptionItem(
    val showBindingCard: Boolean,
    val onlineMerchantInfo: OnlineMerchantInfo?,
    val option: WebViewBottomBarPaymentOption?,
)

data class AtomeCardState(
    val show: Boolean = false,
    val atomeCardInfo: AtomeCardInfo? = null,
)

/** The Init argument as the state holds it; Init clears it again two seconds later. */
internal fun wrapArgument(argument: Argument?): Argument? = argument
