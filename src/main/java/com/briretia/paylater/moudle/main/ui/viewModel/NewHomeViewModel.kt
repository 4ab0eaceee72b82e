/*
 * Drives a home screen: it pages feed data from NewHomeRepo into LiveData, loads campaigns for a
 * floating button and popups, and fills in a broadcast placeholder. loadData blocks overlapping
 * calls with a volatile loading flag, resets paging on refresh, and keeps the nextRequestId from
 * each response's extra map for the next page. A refresh replaces the whole feed list, while later
 * pages are posted as FeedListEvent. Campaign popups are either queued on HomePopupHelper at once
 * or stored for later, and the page priority is released on both success and failure.
 */
package com.briretia.paylater.moudle.main.ui.viewModel

import com.briretia.core.bridge.BridgeManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.cache.BroadCastUtil
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.Broadcast
import com.briretia.commonbiz.network.BroadcastPlaceHolder
import com.briretia.commonbiz.network.CampaignPopup
import com.briretia.commonbiz.network.Campaigns
import com.briretia.commonbiz.network.FloatingButton
import com.briretia.commonbiz.network.HomePageData
import com.briretia.commonbiz.network.TopConfig
import com.briretia.core.analytics.EventHelper
import com.briretia.core.analytics.PageInfo
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccessWithExtraAndMsg
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.deviceinfo.module.location.LocationCompat
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.helper.popup.CampaignPopupDispatcher
import com.briretia.paylater.helper.popup.HomePopupHelper
import com.briretia.paylater.moudle.main.data.NewHomeRepo
import com.blankj.utilcode.util.Utils
import com.google.gson.internal.LinkedTreeMap
import pager.FeedPager
import event.FeedListEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import proto.ActionOuterClass.Action

class NewHomeViewModel constructor(
    private val newHomeRepo: NewHomeRepo,
    private val homePopupHelper: HomePopupHelper,
    private val deepLinkHandler: DeepLinkHandler,
    private val globalConfigUtil: GlobalConfigUtil,
    private val broadcastUtil: BroadCastUtil,
) : BaseViewModel() {
    /**
     * Set by the loadBroadcast callback and read when a refresh builds its BroadcastPlaceHolder,
     * so a refresh that runs after the broadcast arrives carries it directly.
     */
    private var broadcast: Broadcast? = null

    /**
     * Parsed once from the app config JSON on first use. It is the fallback when the server's
     * topConfig is missing or has no icons.
     */
    private val topConfig by lazy { loadTopConfig() }

    private fun loadTopConfig(): TopConfig? {
        return JsonUtils.fromJson(
            BridgeManager.getInstance().getAppConfig().getHomeTopConfigJson(),
            TopConfig::class.java
        )
    }

    /**
     * Read once at construction; a missing global config counts as false.
     */
    val loyaltyHomeShow = globalConfigUtil.getGlobalConfig()?.isLoyaltyHomeShow ?: false

    private val feedPager = FeedPager()
    private val feedsLiveData: Lazy<MutableLiveData<List<Any>>> = lazy { MutableLiveData() }
    private val listStateLiveData: Lazy<MutableLiveData<FeedListEvent>> =
        lazy { MutableLiveData() }
    /**
     * Starts at 0 and becomes PAGE_STATE_SUCCESS (1) or PAGE_STATE_ERROR (2).
     */
    private val pageStateLiveData: Lazy<MutableLiveData<Int>> = lazy { MutableLiveData(0) }
    private val refreshingLiveData: Lazy<MutableLiveData<Boolean>> = lazy { MutableLiveData(false) }
    private val floatingButtonLiveData: Lazy<MutableLiveData<FloatingButton?>> =
        lazy { MutableLiveData() }

    fun getFloatingButtonLiveData(): MutableLiveData<FloatingButton?> {
        return floatingButtonLiveData.value
    }

    fun getRefreshingLiveData(): MutableLiveData<Boolean> {
        return refreshingLiveData.value
    }

    /**
     * Turns false once a page comes back without feeds, after which loadData does nothing until a
     * refresh resets it.
     */
    private var hasMore: Boolean = true
    /**
     * loadData never changes this; only setLoadingMore does.
     */
    private var loadingMore: Boolean = false
    fun isLoadingMore(): Boolean {
        return loadingMore
    }

    fun getPageStateLiveData(): MutableLiveData<Int> {
        return pageStateLiveData.value
    }

    fun getFeedsLiveData(): MutableLiveData<List<Any>> {
        return feedsLiveData.value
    }

    fun getListStateLiveData(): MutableLiveData<FeedListEvent> {
        return listStateLiveData.value
    }

    /**
     * Decides whether arriving homepage popups are queued on the helper right away or stored in
     * homepagePopUps.
     */
    private var popupPending: Boolean = false
    private var homepagePopUps: List<CampaignPopup>? = null
    private var popupsShown = false

    fun isPopupPending(): Boolean = popupPending
    fun getHomepagePopUps(): List<CampaignPopup>? = homepagePopUps
    fun isPopupsShown(): Boolean = popupsShown

    /**
     * Set on the calling thread and cleared from an IO coroutine, so writes must be visible across
     * threads.
     */
    @Volatile
    private var loading: Boolean = false
    private var nextRequestId: String? = null
    /**
     * Set only on a successful response with data, so a failed fetch lets a later loadCampaigns
     * call try again.
     */
    private var campaignsLoaded = false

    fun loadCampaigns() {
        if (campaignsLoaded) return
        viewModelScope.launch(Dispatchers.IO) {
            newHomeRepo.fetchCampaigns().asFlowResource().collect { response ->
                handleCampaignsResult(response)
            }
        }
    }

    /**
     * Handle campaigns API result: set floating button, hand all popups to the
     * dispatcher and keep the HOMEPAGE popups, then notify the popup helper.
     */
    private fun handleCampaignsResult(response: Resource<*>) {
        when (response.status) {
            Status.SUCCESS -> {
                // A success without data returns here and leaves campaignsLoaded false.
                val campaigns = response.data as Campaigns? ?: return
                campaignsLoaded = true
                getFloatingButtonLiveData().postValue(campaigns.floatingButton)

                // Offer ALL popups to CampaignPopupDispatcher
                CampaignPopupDispatcher.onCampaignsAvailable(campaigns.popUps ?: emptyList())
                // Popups meant for the homepage
                val homepagePopups = campaigns.popUps?.filter { it.location == "HOMEPAGE" }
                // handleCampaignsResult runs on IO, so the helper calls are moved onto
                // viewModelScope's default main dispatcher.
                viewModelScope.launch {
                    // If a popup is pending, the HOMEPAGE popups are queued under
                    // POPUP_PRIORITY_PAGE. Otherwise they are stored and popupsShown is set to
                    // true.
                    if (popupPending) {
                        homePopupHelper.enqueuePopups(POPUP_PRIORITY_PAGE, homepagePopups)
                    } else {
                        this@NewHomeViewModel.homepagePopUps = homepagePopups
                        popupsShown = true
                    }
                    // Runs in both branches so the page priority is always released after a
                    // success with data.
                    homePopupHelper.releasePriority(POPUP_PRIORITY_PAGE)
                }
            }
            Status.FAILED -> {
                // Notify the popup helper even when loading campaigns failed
                viewModelScope.launch {
                    homePopupHelper.releasePriority(POPUP_PRIORITY_PAGE)
                }
            }
            else -> {}
        }
    }

    fun loadData(isRefresh: Boolean = false, location: PageInfo?) {
        if (loading) return

        // These resets run before the hasMore check, so a refresh goes ahead even after the last
        // page was reached, unless a load is still running.
        if (isRefresh) {
            hasMore = true
            nextRequestId = null
            feedPager.getPagingState().reset()
        }

        if (!hasMore) return

        loading = true
        viewModelScope.launch(Dispatchers.IO) {
            // The last known location; if there is none, latitude and longitude go out as null and
            // the event reports gotResult "false".
            val appLocation = LocationCompat.getLastLocation(Utils.getApp().applicationContext)
            EventHelper.trackEvent(
                Action.AddressInfoRequestResult,
                location,
                params = mapOf("gotResult" to (appLocation != null).toString())
            )

            newHomeRepo.fetchHomePageData(
                nextRequestId,
                appLocation?.latitude?.toString(),
                appLocation?.longitude?.toString()
            ).asFlowResource()
                .catch { loading = false }
                .onSuccessWithExtraAndMsg { homePageData, extra, _ ->
                    hasMore = homePageData?.feeds?.isNotEmpty() == true
                    if (hasMore) {
                        // The extra data arrives as a Gson LinkedTreeMap. A missing or non-string
                        // key gives a null id, which is the same as a first-page request.
                        val res = extra as? LinkedTreeMap<*, *>
                        nextRequestId = (res?.get("nextRequestId")) as? String
                    }
                    val dataList: MutableList<Any> = mutableListOf()
                    homePageData?.let { data ->
                        if (isRefresh) {
                            dataList.addHomeItems(data, location)
                        }
                        feedPager.appendFeeds(data, dataList)
                    }
                    // A refresh replaces the whole list and ends the refresh spinner. A load-more
                    // posts only the new items, wrapped in a FeedListEvent.
                    if (isRefresh) {
                        getRefreshingLiveData().postValue(false)
                        getPageStateLiveData().postValue(PAGE_STATE_SUCCESS)
                        getFeedsLiveData().postValue(dataList)
                    } else {
                        getListStateLiveData().postValue(FeedListEvent(dataList))
                    }
                }
                .onError { _, _, msg ->
                    getRefreshingLiveData().postValue(false)
                    // The error page shows only when nothing is displayed; otherwise the existing
                    // list stays and only the toast appears. value can lag behind a pending
                    // postValue.
                    if (getFeedsLiveData().value.isNullOrEmpty()) {
                        getPageStateLiveData().postValue(PAGE_STATE_ERROR)
                    }
                    msg?.let { ToastUtils.show(it, ToastType.FAIL) }
                }
                .collect()
            // Reached after collect finishes normally, including after catch has handled an
            // exception.
            loading = false
        }

        // Runs on every loadData that passes the guards, load-more pages included.
        loadBroadcast()
    }

    fun setLoadingMore(loading: Boolean) {
        loadingMore = loading
    }

    fun setPopupPending(pending: Boolean) {
        popupPending = pending
    }

    fun setHomepagePopUps(popups: List<CampaignPopup>?) {
        homepagePopUps = popups
    }

    fun setPopupsShown(shown: Boolean) {
        popupsShown = shown
    }

    private fun loadBroadcast() {
        viewModelScope.launch(Dispatchers.IO) {
            broadcastUtil.fetchBroadcast(BroadCastUtil.homePageScene(), callback = { broadcast ->
                this@NewHomeViewModel.broadcast = broadcast
                if (!getFeedsLiveData().value.isNullOrEmpty()) {
                    getFeedsLiveData().value?.firstOrNull { it is BroadcastPlaceHolder }
                        ?.let { (it as? BroadcastPlaceHolder)?.broadcast = broadcast }
                    // Reposts the same list instance so observers see the changed placeholder.
                    getFeedsLiveData().postValue(getFeedsLiveData().value)
                }
            })
        }
    }

    private fun MutableList<Any>.addHomeItems(
        data: HomePageData,
        location: PageInfo?,
    ) {
        add(BroadcastPlaceHolder(broadcast))
        val topPromos = data.topPromos
        // Promos are shown only when the loyalty flag is on, but the tracking event below still
        // reports whether promos exist.
        if (loyaltyHomeShow && topPromos != null) {
            add(topPromos)
        }
        (data.topConfig?.takeIf { it.icons.isNotEmpty() } ?: topConfig)?.let {
            it.icons = it.icons.filterIndexed { index, _ ->
                index < 8
            }
            add(it)
        }
        EventHelper.trackEvent(
            Action.MessageRequestResult,
            location,
            params = mapOf(
                "messageId" to data.topPromos?.textlineInfo?.id,
                "isConfig" to (data.topPromos != null).toString()
            )
        )
    }


    /**
     * The click is tracked first, then the deep link is handled off the main thread.
     */
    fun onCampaignButtonClick(floatingButton: FloatingButton) {
        EventHelper.trackEvent(
            Action.CampaignFloatButtonClick,
            params = mapOf("id" to floatingButton.id, "displayName" to floatingButton.name)
        )
        viewModelScope.launch(Dispatchers.IO) {
            deepLinkHandler.handle(floatingButton.actionUrl)
        }
    }

    companion object {
        /**
         * The same priority is used both to queue the homepage popups and to release the page
         * slot.
         */
        private const val POPUP_PRIORITY_PAGE = 1000
        private const val PAGE_STATE_SUCCESS = 1
        private const val PAGE_STATE_ERROR = 2
    }
}
