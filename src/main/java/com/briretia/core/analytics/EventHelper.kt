/*
 * Wraps EventTracker with global analytics state: the page last reported by a PageEvent and the
 * latest key frame (page show id, session id, page number), which is attached as JSON to every
 * event forwarded. trackEvent first refreshes lastKeyFrame for listed pages or entry actions, then
 * strips pageSessionId from HttpQuality page info, picks the page the event is reported under, and
 * hands everything to EventTracker. The update functions rebuild the referrer device info, copying
 * over the fields they do not change from what EventTracker currently holds, so one update keeps
 * the others' values.
 */
package com.briretia.core.analytics

import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.toJson

import proto.ActionOuterClass.Action
import proto.EventOuterClass.ReferrerDeviceInfo
import proto.Page
import proto.Page.PageName

import timber.log.Timber

/**
 * Groups actions by page; PageNull holds actions reported without a page, and both facial
 * verification pages share the same five actions.
 */
val pageActions = hashMapOf(
    Page.PageName.PageNull to hashSetOf(
        Action.LoginResult,
        Action.ATOME_APP_DEBUG,
        Action.CreditApplicationFlowResult,
    ),
    Page.PageName.Login to hashSetOf(
        Action.PageEvent,
        Action.NextClick,
        Action.QuickLoginClick,
        Action.HalfScreenDialogDisplay,
        Action.HalfScreenDialogConfirm
    ),
    Page.PageName.CreatePasscode to hashSetOf(
        Action.PageEvent,
        Action.NextClick,
    ),
    Page.PageName.ConfirmSecurePasscode to hashSetOf(
        Action.PageEvent,
        Action.ConfirmResult
    ),
    Page.PageName.IVSFacialVerification to hashSetOf(
        Action.ATOME_APP_DEBUG,
        Action.FaceVerifyResult,
        Action.IVSVerifyResult,
        Action.TryAgainClick,
        Action.SubmitResult
    ),
    Page.PageName.FacialVerification to hashSetOf(
        Action.ATOME_APP_DEBUG,
        Action.FaceVerifyResult,
        Action.IVSVerifyResult,
        Action.TryAgainClick,
        Action.SubmitResult
    ),
    Page.PageName.OTPVerification to hashSetOf (
        Action.ATOME_APP_DEBUG,
        Action.OtpVerifyResult,
    ),
    Page.PageName.TakeIdPhoto to hashSetOf(
        Action.ATOME_APP_DEBUG,
        Action.ScanPhotoResult,
        Action.RetakeClick
    )
)

val trackedActions = hashSetOf(
    Action.AddNewCardClick,
    Action.AppBrowserPaymentResult,
    Action.AtomePointsClick,
    Action.AvailableVoucherClick,
    Action.BannerClick,
    Action.BannerObserve,
    Action.BillClick,
    Action.BillListClick,
    Action.CampaignDialogCancel,
    Action.CampaignDialogConfirm,
    Action.CampaignFloatButtonClick,
    Action.CampaignFloatButtonDisplay,
    Action.CardClick,
    Action.CheckPayClick,
    Action.ChoosePaymentMethodDialogCancel,
    Action.CloseClick,
    Action.ConfirmClick,
    Action.ConfirmOverduePaymentClick,
    Action.ConfirmPaymentClick,
    Action.ConfirmPaymentResult,
    Action.ConfirmVoucherClick,
    Action.ContentClick,
    Action.ContentObserve,
    Action.ContentSlideSkipObserve,
    Action.CreditApplicationFlowResult,
    Action.DealsRequestResult,
    Action.DetailMessageDelete,
    Action.EnterBills,
    Action.EnterCategoryMerchantBrandList,
    Action.EnterFavorite,
    Action.EntrySource,
    Action.FaceVerifyResult,
    Action.FaceVerifySubmitResult,
    Action.FavoriteIconClick,
    Action.FillManuallyClick,
    Action.FillWithSingPassClick,
    Action.GroundExchange,
    Action.IncreaseCreditResult,
    Action.InputChange,
    Action.InStoreClick,
    Action.LabelClick,
    Action.LikeClick,
    Action.LinkClick,
    Action.LogoutClick,
    Action.LogoutDialogClickCancel,
    Action.LogoutDialogClickLogout,
    Action.MerchantBrandClick,
    Action.MerchantBrandHomeRequestResult,
    Action.MerchantBrandObserve,
    Action.MerchantBrandSlideSkipObserve,
    Action.MoreOptionsClick,
    Action.MyInfoLeaveWindowDialogCancel,
    Action.MyInfoLeaveWindowDialogConfirm,
    Action.MyInfoLeaveWindowDialogDisplay,
    Action.NavigationTipsDialogCancel,
    Action.NavigationTipsDialogDisplay,
    Action.NewUserVoucherClaimCLick,
    Action.NextClick,
    Action.NextClickResult,
    Action.OpsCategoryClick,
    Action.OrderClick,
    Action.PageRequestResult,
    Action.PasscodeClick,
    Action.PaymentErrorDialogConfirm,
    Action.PaymentErrorDialogDisplay,
    Action.PaymentMethodClick,
    Action.PayNowClick,
    Action.PhotoUploadResult,
    Action.PictureClick,
    Action.PointsClick,
    Action.ProductsInspirationTabSwitch,
    Action.PromotionApplyClick,
    Action.PromotionApplyResult,
    Action.PushAccess,
    Action.PushClick,
    Action.PushDisplay,
    Action.ReadAllClick,
    Action.ReceiveVoucherDialogDisplay,
    Action.RedirectResult,
    Action.SaveCardResult,
    Action.SaveClick,
    Action.SaveClickResult,
    Action.SaveResult,
    Action.ScanCodeClick,
    Action.ScanCodeResult,
    Action.SearchBoxClean,
    Action.SearchBoxClick,
    Action.SearchCancel,
    Action.SearchHistoryCleanClick,
    Action.SearchHistoryClick,
    Action.SearchHistoryMoreClick,
    Action.SearchHistoryShow,
    Action.SearchRecommendKeyWordsClick,
    Action.SearchRecommendKeyWordsShow,
    Action.SearchResult,
    Action.SearchResultClick,
    Action.SetPrimaryResult,
    Action.SKUClick,
    Action.SKULabelClick,
    Action.SKULabelObserve,
    Action.SKUObserve,
    Action.SKUSlideSkipObserve,
    Action.SlidePicture,
    Action.StartClick,
    Action.StartVerifyClick,
    Action.SubmitInfo,
    Action.SubmitInfoResult,
    Action.TabSwitch,
    Action.TopIconClick,
    Action.TryAgainClick,
    Action.VerifyNowClick,
    Action.ViewOnWebsiteClick,
    Action.VoucherCampaignClick,
    Action.VoucherClaimClick,
    Action.VoucherClick,
    Action.VoucherHistoryClick,
    Action.VoucherRequestResult,
    Action.VoucherShow,
    Action.WebViewLoad,
    Action.PageEvent,
    Action.SmsOtpVerifyResult,
)

/**
 * Actions that trackEvent reports under OutOfValidPage instead of currentPage when the caller
 * passes no pageInfo.
 */
private val pageExemptActions = hashSetOf(
    Action.PushDisplay,
    Action.PushClick,
    Action.EntrySource,
    Action.GroundExchange,
    Action.PerfDeferredDeeplink,
    Action.AFonAppOpenAttribution
)

/**
 * Proto page numbers whose PageEvent replaces lastKeyFrame; a PageEvent for any other page leaves
 * the previous key frame in place.
 */
val validPageNumbers = hashSetOf(
    PageName.PaymentRedirect.number,
    PageName.Home.number,
    PageName.VoucherCenter.number,
    PageName.PaymentIndex.number,
    PageName.AtomePoints.number,
    PageName.MyVouchers.number,
    PageName.AtomeCardIntro.number,
    PageName.Me.number,
    PageName.Bills.number,
    PageName.CashManagement.number,
    PageName.CashIntroduction.number,
    PageName.Login.number,
    PageName.AtomeCardSetting.number,
    PageName.CardRetryIntro.number,
    PageName.CampaignLandingPage.number
)

/**
 * Action numbers that replace lastKeyFrame with one built from currentPage, recording the page the
 * user was on when the action fired.
 */
val entryActionNumbers = hashSetOf(
    Action.EnterMyAtomeCards.number,
    Action.EnterSavingsManagement.number
)

/**
 * Stays null until the first qualifying PageEvent or entry action; once set, every event sent
 * through trackEvent carries it as "keyFrameData".
 */
var lastKeyFrame: KeyFrame? = null
    set(value) {
        field = value
        // Logs after assignment, so the output shows the stored frame, or null when cleared.
        logDebug(">>> lastKeyFrame = ${value?.toJson()}")
    }


/**
 * Replaced on every PageEvent (PageNull when eventPage is null) and used as the fallback page for
 * events sent without pageInfo.
 */
var currentPage = PageInfo(PageName.PageNull)


/**
 * Output goes to the "EventTracker" tag only in debug builds; callers still build the message
 * string either way.
 */
fun logDebug(any: Any) {
    if (AppConfig.isDebug)
        Timber.tag("EventTracker").d(any.toString())
}


/**
 * eventPage is the page shown by a PageEvent, while pageInfo is the page the event is reported
 * under; extras are copied, never modified.
 */
fun trackEvent(
    action: Action,
    pageInfo: PageInfo? = null,
    eventPage: PageInfo? = null,
    callback: ActionCallback? = null,
    extras: Map<String, String?>? = null,
    isJson: Boolean = false
) {

    // Matches by enum name, which selects the same case as the action == Action.PageEvent check
    // further down.
    if (action.name == "PageEvent") {

        if (eventPage != null && validPageNumbers.contains(eventPage.pageName.number)) {

            // Param values must be Strings or absent; a missing key or null params gives an empty
            // string, while a non-String value fails the cast.
            val pageShowId = eventPage.params?.get("pageShowId") as String? ?: ""
            val pageSessionId = eventPage.params?.get("pageSessionId") as String? ?: ""
            val pageName = eventPage.pageName.number

            lastKeyFrame = KeyFrame(pageShowId, pageSessionId, pageName)
        }

    } else {

        // Entry actions carry no page of their own, so the frame comes from currentPage, the page
        // of the most recent PageEvent.
        if (entryActionNumbers.contains(action.number)) {
            val pageShowId = currentPage.params?.get("pageShowId") as String? ?: ""
            val pageSessionId = currentPage.params?.get("pageSessionId") as String? ?: ""
            val pageName = currentPage.pageName.number

            lastKeyFrame = KeyFrame(pageShowId, pageSessionId, pageName)
        }

    }


    // keyFrameData is written after the copy, so it overrides a caller extra with the same key.
    val inputMap = extras?.toMutableMap() ?: mutableMapOf()

    lastKeyFrame?.let {
        inputMap["keyFrameData"] = it.toJson()
    }


    // Only HttpQuality drops pageSessionId, and it does so on a new PageInfo: params
    // {pageShowId=a, pageSessionId=b} become {pageShowId=a}; other params and the caller's object
    // stay unchanged.
    val tmpPageInfo = if (action == Action.HttpQuality && pageInfo != null) {
        val original = pageInfo.params

        if (original != null && original.containsKey("pageSessionId")) {
            val mutable = mutableMapOf<String, String>()
            mutable.putAll(original)
            mutable.remove("pageSessionId")
            PageInfo(pageInfo.pageName, mutable.toMap())
        } else {
            pageInfo
        }
    } else {
        pageInfo
    }

    // The PageEvent branch is checked first so it updates currentPage even when pageInfo is null;
    // it then reports under pageInfo, not eventPage.
    val finalPageInfo = when  {

        action == Action.PageEvent -> {
            currentPage =  eventPage ?: PageInfo(PageName.PageNull, null)
            tmpPageInfo
        }

        // Example: PushClick with no pageInfo goes out under OutOfValidPage, while BannerClick
        // with no pageInfo goes out under currentPage.
        tmpPageInfo == null -> {
            if (pageExemptActions.contains(action)) {
                PageInfo(PageName.OutOfValidPage, null)
            }
            else {
                currentPage
            }
        }

        else -> {
            tmpPageInfo
        }
    }

    // inputMap is never null here; it is empty when there are no extras and no key frame.
    EventTracker.getInstance().trackEvent(action, finalPageInfo, eventPage,callback,inputMap,isJson)
}


/**
 * update appsflyer id
 */
fun updateAppsflyerId(appsflyerId: String?) {

    // A null id is stored as an empty string.
    val builder = ReferrerDeviceInfo.newBuilder()
        .setAppsflyerId(appsflyerId ?: "")

    // Every other field is copied from the stored info with the same defaults ("" or "{}" for
    // extra); with nothing stored they stay at the builder's defaults.
    EventTracker.getInstance().getReferrerInfo()?.apply {
        builder.setAdvertisingId(advertisingId ?: "")
        builder.setDeviceId(deviceId ?: "")
        builder.setExtra(extra ?: "{}")
        builder.setTargetId(targetId ?: "")
        builder.setType(type ?: "")
        builder.setInstallTime(installTime ?: "")
    }

    EventTracker.getInstance().setReferrerInfo(builder.build())
}

/**
 * update app install time
 */
fun updateInstallTime(installTime: String?) {

    // Same copy-forward pattern as updateAppsflyerId, with installTime as the changed field and
    // appsflyerId carried over.
    val builder = ReferrerDeviceInfo.newBuilder()
        .setInstallTime(installTime ?: "")

    EventTracker.getInstance().getReferrerInfo()?.apply {
        builder.setAdvertisingId(advertisingId ?: "")
        builder.setDeviceId(deviceId ?: "")
        builder.setExtra(extra ?: "{}")
        builder.setTargetId(targetId ?: "")
        builder.setType(type ?: "")
        builder.setAppsflyerId(appsflyerId ?: "")
    }

    EventTracker.getInstance().setReferrerInfo(builder.build())
}

/**
 * update referrer info
 */
fun updateReferrerInfo(referrerInfo: ReferrerInfo) {

    // Sets the five fields that ReferrerInfo supplies; appsflyerId and installTime come from the
    // stored info, so earlier calls to the other two updaters survive.
    val builder = ReferrerDeviceInfo.newBuilder()
        .setAdvertisingId(referrerInfo.advertisingId ?: "")
        .setDeviceId(referrerInfo.deviceId ?: "")
        .setExtra(referrerInfo.extra ?: "{}")
        .setTargetId(referrerInfo.targetId ?: "")
        .setType(referrerInfo.type ?: "")

    EventTracker.getInstance().getReferrerInfo()?.apply {
        builder.setAppsflyerId(appsflyerId ?: "")
        builder.setInstallTime(installTime ?: "")
    }

    EventTracker.getInstance().setReferrerInfo(builder.build())

    if (AppConfig.isDebug)
        logDebug(">>> referrerInfo = ${referrerInfo.toJson()}")
}

/**
 * Each of these setters passes its value unchanged to an EventTracker setter whose name differs
 * from the wrapper's; setUserTag, for example, calls setUserId.
 */
fun setUserId(userId: String?) {
    EventTracker.getInstance().setLinkId(userId)
}

fun setUserEmail(email: String?) {
    EventTracker.getInstance().setLinkType(email)
}

fun setUserPhone(phone: String?) {
    EventTracker.getInstance().setPhoneMd5(phone)
}

fun setUserTag(tag: String?) {
    EventTracker.getInstance().setUserId(tag)
}
