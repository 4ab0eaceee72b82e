/*
 * Backs a merchant web page: it loads the merchant's brand info into saved state, favorites or
 * unfavorites the brand, and toggles the current URL as a favorite page, reporting each URL result
 * through statusEvents. For a URL, getParamFlow builds a REMOVE request when the URL matches a
 * cached favorite page. Otherwise it fetches an Open Graph preview on IO and builds a SAVE
 * request. saveOrRemoveUrl sends that request and patches the cached favoritePages list. Both the
 * match and the SAVE brand id read onlineMerchantInfo, so fetchMerchantBrandById must post it
 * first; without it every URL is saved with an empty brand id.
 */
package com.briretia.paylater.widget.webview.ui.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.imgcrawler.OpenGraphData
import com.briretia.commonbiz.imgcrawler.LinkPreviewHelper
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.FavoriteMerchantBrandReq
import com.briretia.commonbiz.network.FavoriteMerchantUrlReq
import com.briretia.commonbiz.network.FavoritePage
import com.briretia.commonbiz.network.OnlineMerchantInfo
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.favorites.FavoriteRepo
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.tencent.mmkv.MMKV
import storage.ProcessStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn

class WebMerchantViewModel(
    private val favoriteRepo: FavoriteRepo,
    private val webViewRepo: WebViewRepo, savedStateHandle: SavedStateHandle
) : BaseViewModel() {
    /**
     * Lazy, so the helper is only built once a SAVE path first needs a preview.
     */
    private val linkPreviewHelper by lazy { createLinkPreviewHelper() }
    val allowShowAutoFill = savedStateHandle.getLiveData("allowShowAutoFill", false)
    /**
     * Holds null until fetchMerchantBrandById posts a result; writes go back into the
     * SavedStateHandle under the same key.
     */
    val onlineMerchantInfo = savedStateHandle.getLiveData<OnlineMerchantInfo?>("onlineMerchantInfo")
    val urlList = mutableListOf<String?>()
    val brandList = mutableListOf<Any>()
    /**
     * Mutable backing field, exposed read-only through statusEvents.
     */
    private val _statusEvents = MutableLiveData<MerchantUIModel>()
    val statusEvents: LiveData<MerchantUIModel>
        get() = _statusEvents

    /**
     * Both tip flags share this one MMKV instance under separate keys.
     */
    private val prefs: MMKV = ProcessStorage.getInstance().getMmkv("VOUCHER_TIP_SHOWED")

    /**
     * Each read goes to MMKV, defaulting to false, and each assignment writes straight through.
     */
    var promotionTipShowed: Boolean
        get() = prefs.getBoolean("PROMOTION_TIP_SHOWED", false)
        set(value) {
            prefs.putBoolean("PROMOTION_TIP_SHOWED", value)
        }

    var voucherTipShowed: Boolean
        get() = prefs.getBoolean("VOUCHER_TIP_SHOWED", false)
        set(value) {
            prefs.putBoolean("VOUCHER_TIP_SHOWED", value)
        }

    /**
     * Uses postValue so IO coroutines can call it; several posts before the main thread runs
     * deliver only the last one.
     */
    private fun postStatus(status: PageStatus, isFetching: Boolean = false, url: String? = null) {
        _statusEvents.postValue(MerchantUIModel(status, isFetching, url))
    }

    private fun createLinkPreviewHelper() = LinkPreviewHelper()

    private fun getParamFlow(url: String, title: String?): Flow<FavoriteMerchantUrlReq> {
        return findFavoritePage(url)?.let {
            flow<FavoriteMerchantUrlReq> {
                // REMOVE reuses the stored page's brand id, title, url and image, not the caller's
                // title.
                emit(FavoriteMerchantUrlReq(it.merchantBrandId, it.title, it.url, "REMOVE", it.imageUrl))
            }
        } ?: run {
            flow<OpenGraphData> {
                // The preview fetch gets at most 3000 ms; on timeout an empty OpenGraphData is
                // emitted so the SAVE still goes ahead with the caller's title and no image.
                withTimeoutOrNull(3000) {
                    emit(
                        linkPreviewHelper.getOpenGraph(
                            url
                        )
                    )
                } ?: emit(OpenGraphData())
            }
        }.flowOn(Dispatchers.IO).flatMapLatest {
            flow<FavoriteMerchantUrlReq> {
                // The preview title wins when non-empty, e.g. "Shoes" beats the caller's title,
                // while a null or "" preview title falls back to it; the brand id is "" when no
                // merchant info is loaded.
                emit(FavoriteMerchantUrlReq(onlineMerchantInfo.value?.id ?: "", if (!it.title.isNullOrEmpty()) it.title else title, url, "SAVE", it.image))
            }
        }
    }

    /**
     * Each call wraps a new claimVoucher flow in a fresh LiveData.
     */
    fun observeCampaign(campaignId: String) =
        webViewRepo.claimVoucher(campaignId).asFlowResource().asLiveData()

    /**
     * A null or empty id does nothing, and errors are swallowed, leaving onlineMerchantInfo
     * unchanged.
     */
    fun fetchMerchantBrandById(merchantBrandId: String?) {
        if (!merchantBrandId.isNullOrEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val onlineMerchantInfoFlow = webViewRepo.fetchOnlineMerchantInfo(merchantBrandId).asFlowResource()
                onlineMerchantInfoFlow.onSuccess { result ->
                    result?.let {
                        onlineMerchantInfo.postValue(it)
                    }
                }.onError { _, _, _ ->
                }.collect()
            }
        }
    }

    /**
     * Exact string match against cached pages; returns null when the info or its page list is
     * absent.
     */
    fun findFavoritePage(url: String?) = onlineMerchantInfo.value?.favoritePages?.firstOrNull {
        it.url == url
    }

    /**
     * Returns the repo result uncollected; the flag maps to ADD or REMOVE.
     */
    fun toggleFavoriteBrand(merchantBrandId: String, isFavorite: Boolean) = favoriteRepo.getFavoriteResult(
        FavoriteMerchantBrandReq(
            merchantBrandId, if (isFavorite) "ADD" else "REMOVE"
        )
    )

    // Saves the url as a favorite, or removes it if it is already one
    fun saveOrRemoveUrl(url: String?, title: String? = null) {
        if (url.isNullOrEmpty()) return
        // Captured inside flatMapLatest so the success branch knows whether SAVE or REMOVE was
        // sent.
        var param: FavoriteMerchantUrlReq? = null
        viewModelScope.launch(Dispatchers.IO) {
            val resultFlow = getParamFlow(url, title)
                .flatMapLatest {
                    param = it
                    webViewRepo.favoriteMerchantUrl(it)
                }.asFlowResource()
            resultFlow.onSuccess { page ->
                page?.let {
                    // 操作成功
                    if (param?.action == "SAVE") {
                        // Edits the list in place without reposting onlineMerchantInfo, so only
                        // statusEvents signals the change.
                        onlineMerchantInfo.value?.favoritePages?.add(it)
                        postStatus(PageStatus.SAVED, url = it.url)
                    } else {
                        // Lookup uses the url returned by the server, so removal only happens if
                        // it equals the cached page's url.
                        findFavoritePage(it.url)?.let { oldPage ->
                            onlineMerchantInfo.value?.favoritePages?.remove(oldPage)
                        }
                        postStatus(PageStatus.REMOVED, url = it.url)
                    }
                } ?: run {
                    // 操作未成功
                    postStatus(PageStatus.UNKNOWN)
                }
            }.onError { _, _, errorMsg ->
                errorMsg?.let { msg ->
                    ToastUtils.showToast(
                        msg,
                        ToastType.FAIL
                    )
                }
                postStatus(PageStatus.UNKNOWN)
            }.onRunning {
                // UNKNOWN with isFetching true lets the UI show progress before success or error
                // replaces it.
                postStatus(PageStatus.UNKNOWN, isFetching = true)
            }.collect()
        }
    }
}
