/*
 * Holds the search page's state in LiveData and runs its network calls on the IO dispatcher in
 * viewModelScope. Suggestion and search requests each keep their Job, so a new request cancels the
 * old one. A suggestion reply lands only if its keyword still equals inputText. History and hot
 * words set their lists on the main thread and move the page to state 1 only while no search
 * keyword is set. resultForCaller gathers follow changes and the picked brand, and a copy of it is
 * published on each brand click.
 */
package com.briretia.paylater.moudle.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.FavoriteMerchantBrandResult
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.commonbiz.network.ModelExtras
import com.briretia.commonbiz.network.SearchSuggestion
import com.briretia.commonbiz.network.Sku
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.moudle.favorites.FavoriteRecordViewModel
import com.briretia.paylater.moudle.favorites.FavoriteRepo
import com.briretia.paylater.moudle.merchant.data.MerchantRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proto.ActionOuterClass.Action

/**
 * The merchant search page's state. [viewStateLiveData] picks what the page shows: 0 nothing
 * found, 1 history and hot words, 2 the results, 4 suggestions, 5 loading. Typing asks for
 * suggestions, a search lists the brands that match, and picking a brand puts it in
 * [resultLiveData], which the page returns to its caller as "resultMap".
 */
class SearchModel(
    private val apiFactory: ApiFactory,
    private val merchantRepo: MerchantRepo,
    favoriteRepo: FavoriteRepo,
) : FavoriteRecordViewModel(favoriteRepo) {
    private var args = SearchArgs()
    private var inputText: String = ""
    /**
     * Set by clickSearch and cleared by blank text; while it is non-null, history and hot word
     * replies leave the page state alone.
     */
    private var lastKeyword: CharSequence? = null
    private var historyExpanded = false
    private var lastFoldedBoxIndex = -1
    private var modelExtra: ModelExtras? = null
    private var merchantBrandFavoriteResult: FavoriteMerchantBrandResult? = null
    private var suggestionJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Accumulates across calls: follow changes written by setResultForFlutter stay in it and go
     * out with the next brand click.
     */
    private val resultForCaller = HashMap<String, Any?>()

    val viewStateLiveData = MutableLiveData<Int>()
    val suggestions = MutableLiveData<List<SearchSuggestion>>()
    val historyList = MutableLiveData<List<MerchantBrand>?>()
    val searchSuggestionsHotList = MutableLiveData<List<String>>()
    val searchMerchantBrandRecordListLiveData = MutableLiveData<List<MerchantBrand>>()
    val totalCounts = MutableLiveData<Int>()
    val resultCounts = MutableLiveData<Int>()
    private val result = MutableLiveData<Map<String, Any?>>()
    val resultLiveData: LiveData<Map<String, Any?>> = result

    var historyModelVersion: String? = null
        private set
    var historyModelExtra: String? = null
        private set
    var suggestionModelVersion: String? = null
        private set
    var suggestionExtra: String? = null
        private set

    /**
     * Each call asks the factory for the service again.
     */
    private fun api() = apiFactory.create(ApiService::class.java)

    fun setArgs(args: SearchArgs) {
        this.args = args
    }

    fun getArgs() = args

    fun getLastKeyword() = lastKeyword

    fun getModelExtra() = modelExtra

    fun setInputText(text: String) {
        inputText = text
    }

    /** Blank text goes back to history and hot words and drops any pending suggestions. */
    fun onTextChanged(text: CharSequence) {
        // Only blank text acts here; non-blank text leaves the page state for requestSuggestions
        // to set.
        if (text.isBlank()) {
            // Clearing lastKeyword lets later history and hot word replies set state 1 again.
            suggestionJob?.cancel()
            lastKeyword = null
            suggestions.value = emptyList()
            viewStateLiveData.value = 1
        }
    }

    fun requestSuggestions(keyword: String) {
        // Only one suggestion request runs at a time: the previous one is cancelled before the new
        // one starts.
        suggestionJob?.cancel()
        suggestionJob = viewModelScope.launch(Dispatchers.IO) {
            flow { emit(api().searchKeywordSuggestions(keyword)) }.asFlowResource()
                .onSuccess {
                    // An answer for text the user has since changed is dropped.
                    if (keyword == inputText) {
                        // Both values are posted, because this block runs on the IO dispatcher.
                        suggestions.postValue(it.orEmpty())
                        viewStateLiveData.postValue(4)
                    }
                }
                .collect()
        }
    }

    fun clickSearch(keyword: String) {
        // A search supersedes pending suggestions, whose reply could otherwise switch the page to
        // state 4 over the results.
        suggestionJob?.cancel()
        lastKeyword = keyword
        // inputText takes the searched word, so a suggestion reply for any other text fails the
        // check in requestSuggestions.
        inputText = keyword
        // State 5 shows loading until the reply sets 0 or 2.
        viewStateLiveData.value = 5
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            flow { emit(api().searchMerchantBrands(keyword, args.source)) }.asFlowResource()
                .onSuccess { found ->
                    val brands = found?.merchantBrands.orEmpty()
                    // Each brand records its position in this result list, counting from 0.
                    brands.forEachIndexed { index, brand -> brand.dataIndex = index }
                    modelExtra = found?.modelExtras
                    searchMerchantBrandRecordListLiveData.postValue(brands)
                    // Uses the backend's total when given, else the number returned: 20 brands
                    // with a null total give 20.
                    totalCounts.postValue(found?.total ?: brands.size)
                    resultCounts.postValue(brands.size)
                    // An empty result gives state 0, the same state as a failed request.
                    viewStateLiveData.postValue(if (brands.isEmpty()) 0 else 2)
                    AnalyticsTracker.track(Action.SearchResult, params = mapOf("query" to keyword, "count" to brands.size))
                }
                .onError { _, _, _ -> viewStateLiveData.postValue(0) }
                .collect()
        }
    }

    fun requestHotWords() {
        viewModelScope.launch(Dispatchers.IO) {
            flow { emit(api().getHotSearchWords()) }.asFlowResource()
                .onSuccess {
                    historyModelVersion = it?.modelExtras?.version
                    historyModelExtra = it?.modelExtras?.extra
                    // The list is set before the page state on the main thread: state 1 reads
                    // the lists to decide which sections show.
                    withContext(Dispatchers.Main) {
                        searchSuggestionsHotList.value = it?.hotWords.orEmpty()
                        // A history or hot word reply that arrives after a search has started
                        // leaves the results on screen.
                        if (lastKeyword == null) viewStateLiveData.value = 1
                    }
                }
                .collect()
        }
    }

    fun requestHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            merchantRepo.fetchVisitHistory().asFlowResource()
                .onSuccess { groups ->
                    withContext(Dispatchers.Main) {
                        // Visit history comes in groups; their brands are joined into one list in
                        // group order, and a null brand list counts as empty.
                        historyList.value = groups.orEmpty().flatMap { it.merchantBrands.orEmpty() }
                        if (lastKeyword == null) viewStateLiveData.value = 1
                    }
                }
                .collect()
        }
    }

    fun clearHistory() {
        // The list empties at once, before the delete request. Nothing is set from the delete's
        // reply; it is only collected.
        historyList.value = emptyList()
        viewModelScope.launch(Dispatchers.IO) {
            merchantRepo.deleteVisitHistory().asFlowResource().collect()
        }
    }

    fun setHistoryExpand(expand: Boolean) {
        historyExpanded = expand
    }

    fun isHistoryExpanded() = historyExpanded

    fun updateLastFoldedBoxIndex(index: Int) {
        lastFoldedBoxIndex = index
    }

    /** After folding, the history row is reported as shown up to its last visible chip. */
    fun refreshFoldedBoxIndex(index: Int) {
        lastFoldedBoxIndex = index
        AnalyticsTracker.track(Action.SearchHistoryShow, params = mapOf("lastIndex" to index))
    }

    /** The picked brand goes back to the caller, with any follow change made on this page. */
    fun merchantBrandClicked(merchantBrand: MerchantBrand, position: Int) {
        AnalyticsTracker.track(
            Action.SearchResultClick,
            params = mapOf("merchantBrandId" to merchantBrand.id, "merchantBrandIndex" to position),
            immediately = true,
        )
        resultForCaller["merchantBrandId"] = merchantBrand.id
        resultForCaller["merchantBrandName"] = merchantBrand.displayName
        resultForCaller["actionUrl"] = merchantBrand.actionUrl
        // A copy is published, so later writes to resultForCaller do not change the map already
        // sent.
        result.value = HashMap(resultForCaller)
    }

    fun merchantSkuClicked(merchantBrand: MerchantBrand, sku: Sku, position: Int) {
        AnalyticsTracker.track(
            Action.SKUClick,
            params = mapOf("merchantBrandId" to merchantBrand.id, "skuId" to sku.id, "skuIndex" to position),
            immediately = true,
        )
    }

    /** A follow change made elsewhere: the listed brand takes it, and it is kept for the caller. */
    fun dealFavoriteResponse(favoriteResult: FavoriteMerchantBrandResult) {
        // Only the first brand with that id in the current results is updated, in place.
        searchMerchantBrandRecordListLiveData.value?.firstOrNull { it.id == favoriteResult.id }?.let {
            it.isFavorite = favoriteResult.isFavorite
            // Re-setting totalCounts to its own value notifies its observers again without
            // changing the number; the brand list LiveData itself is not re-set.
            totalCounts.value = totalCounts.value
        }
        // The result is kept even when the brand is not in the current results.
        merchantBrandFavoriteResult = favoriteResult
    }

    fun getMerchantBrandFavoriteResult() = merchantBrandFavoriteResult

    fun setMerchantBrandFavoriteResult(result: FavoriteMerchantBrandResult?) {
        merchantBrandFavoriteResult = result
    }

    /** The caller learns of the follow change with the result it gets back. */
    fun setResultForFlutter(result: FavoriteMerchantBrandResult) {
        // These keys stay in resultForCaller and go out with every later brand click.
        resultForCaller["favoriteMerchantBrandId"] = result.id
        resultForCaller["isFavorite"] = result.isFavorite
    }

    override fun applyFavoriteResult(result: FavoriteMerchantBrandResult?, merchantBrand: MerchantBrand) {
        // After the base class applies the result, a non-null one is also stored for
        // getMerchantBrandFavoriteResult; null keeps the stored one.
        super.applyFavoriteResult(result, merchantBrand)
        result?.let { setMerchantBrandFavoriteResult(it) }
    }
}
