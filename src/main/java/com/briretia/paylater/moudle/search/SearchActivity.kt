/*
 * Runs a search screen: typing in the search box feeds a debounced flow that asks SearchModel for
 * suggestions, and the keyboard search action, suggestion rows, hot words and history chips all
 * end in viewModel.clickSearch. SearchModel drives the screen through viewStateLiveData, an
 * integer that picks which panel (empty, history and hot words, results, suggestions or loading)
 * is shown. When resultLiveData emits, the map is returned to the caller as the activity result
 * and the screen finishes. onBindingCreated must store the binding and set the args before the
 * setup methods run, because every setup method reads dataBinding and getArgs().
 */
package com.briretia.paylater.moudle.search

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler
import com.briretia.commonbiz.network.FavoriteMerchantBrandResult
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.commonbiz.network.SearchSuggestion
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.dp
import com.briretia.core.utils.goneIf
import com.briretia.core.utils.gone
import com.briretia.core.utils.setVisible
import com.briretia.core.utils.textChanges
import com.briretia.core.utils.updatePosition
import com.briretia.core.utils.visibleIf
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.favorites.MerchantBrandRecordAdapter
import com.briretia.paylater.moudle.merchant.data.MerchantRepo
import com.briretia.paylater.utils.ResultDispatcher
import com.google.android.flexbox.FlexboxLayoutManager
import com.blankj.utilcode.util.KeyboardUtils
import androidx.databinding.ViewDataBinding
import databinding.SearchActivityBinding
import app.exposure.MerchantExposureHelper
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import listener.FlexboxClickListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import proto.ActionOuterClass.Action
import proto.Page

@Route(path = "/path/search")
class SearchActivity : BaseSearchActivity() {

    @Inject
    lateinit var methodCallHandler: AtomeMethodCallHandler

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler
    private val viewModel by viewModels<SearchModel>()
    private val resultDispatcher = ResultDispatcher()
    /**
     * Assigned in setupSuggestions; empty until onBindingCreated has run.
     */
    private lateinit var suggestionsAdapter: SuggestionsAdapter
    /**
     * Assigned in setupSearchResultList and also read by the favorite-update observer in initData
     * and by the exposure tracker.
     */
    private lateinit var searchAdapter: MerchantBrandRecordAdapter
    private lateinit var dataBinding: SearchActivityBinding

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initData() {
        // Each event is a map. If the "MERCHANT_ID" string is missing, the event is ignored. If
        // "MERCHANT_FOLLOW_ACTION" is not a Boolean, matching rows are left unchanged. Each row
        // whose id matches gets its favorite flag set, followed by a full list redraw.
        MerchantRepo.favoriteUpdateEvent.observe(this) {
            val merchantId = it["MERCHANT_ID"] as? String ?: return@observe
            searchAdapter.data.forEachIndexed { _, item ->
                if (item.id == merchantId) {
                    val follow = it["MERCHANT_FOLLOW_ACTION"] as? Boolean
                    if (follow != null) {
                        item.isFavorite = follow
                        searchAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // Lets content draw under the status bar and asks for dark status bar icons; together with
        // the transparent color below, the page shows through the bar.
        val vis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val decorView = window.decorView
        if (decorView != null) {
            decorView.systemUiVisibility = vis
        }
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)

        return false
    }

    override fun onBindingCreated(bind: ViewDataBinding) {
        val binding = (bind as SearchActivityBinding).also { dataBinding = it }
        binding.setViewModel(viewModel)
        // Args must be set here, before setupHistory, setupHotWords, setupSearchResultList and
        // setupSuggestions read getArgs() below.
        viewModel.setArgs(SearchArgs.fromIntent(intent))
        println("source == ${viewModel.getArgs()}")
        // Every keystroke goes to onTextChanged at once, but suggestions are requested only after
        // 200 ms without typing, and only for non-blank text that differs from the last keyword.
        // For example, typing "sh", "sho", "shoe" quickly requests only "shoe". The collection is
        // tied to lifecycleScope, so it stops with the activity.
        binding.search.textChanges()
            .onEach { viewModel.onTextChanged(it) }
            .debounce(200L)
            .map { it.toString() }
            .filter { it.isNotBlank() && it != viewModel.getLastKeyword()?.toString() }
            .onEach {
                viewModel.setInputText(it)
                viewModel.requestSuggestions(it)
            }
            .launchIn(lifecycleScope)
        // Consumes the key only for the search action with non-blank text; any other action
        // returns false so the default editor handling still runs.
        binding.search.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !view.text.toString().isBlank()) {
                viewModel.clickSearch(view.text.toString())
                KeyboardUtils.hideSoftInput(binding.search)
                return@OnEditorActionListener true
            }
            false
        })
        binding.clearBtn.setOnClickListener {
            binding.search.setText("")
            AnalyticsTracker.track(Action.SearchBoxClean, pageInfo())
        }
        binding.cancelBtn.setOnClickListener {
            AnalyticsTracker.track(Action.SearchCancel, pageInfo())
            finish()
        }
        binding.clearHistoryBtn.setOnClickListener {
            AnalyticsTracker.track(Action.SearchHistoryCleanClick)
            viewModel.setHistoryExpand(false)
            viewModel.clearHistory()
            // Posts state 1 so the history and hot-word panel is shown again after clearing.
            viewModel.viewStateLiveData.postValue(1)
        }
        binding.clearHistoryBtn.updatePosition(26)

        // 0: empty result, 1: history and hot words, 2: result list, 4: suggestions, 5: loading
        viewModel.viewStateLiveData.observe(this@SearchActivity) { state ->
            when (state) {
                0 -> {
                    binding.rvEmpty.goneIf(false)
                    binding.rlResult.goneIf(true)
                    binding.nsvHistoryHot.goneIf(true)
                    binding.rvSuggestions.goneIf(true)
                    setLoading(false)
                }
                1 -> {
                    binding.rvEmpty.goneIf(true)
                    binding.rlResult.goneIf(true)
                    binding.nsvHistoryHot.goneIf(false)
                    binding.rvSuggestions.goneIf(true)
                    // These two sub-panels are hidden when their lists are null or empty, judged
                    // at the moment state 1 arrives.
                    binding.clHistory.goneIf((viewModel.historyList.value?.size ?: 0) <= 0)
                    binding.llHot.goneIf((viewModel.searchSuggestionsHotList.value?.size ?: 0) <= 0)
                    setLoading(false)
                    KeyboardUtils.showSoftInput(binding.search)
                }
                2 -> {
                    binding.rvEmpty.goneIf(true)
                    binding.rlResult.goneIf(false)
                    binding.nsvHistoryHot.goneIf(true)
                    binding.rvSuggestions.goneIf(true)
                    setLoading(false)
                }
                4 -> {
                    binding.rvEmpty.gone()
                    binding.rlResult.gone()
                    binding.nsvHistoryHot.gone()
                    binding.rvSuggestions.setVisible()
                    setLoading(false)
                }
                5 -> {
                    binding.rvEmpty.gone()
                    binding.rlResult.gone()
                    binding.nsvHistoryHot.gone()
                    binding.rvSuggestions.gone()
                    setLoading(true)
                }
                else -> {
                    binding.rvEmpty.goneIf(true)
                    binding.rlResult.goneIf(true)
                    binding.nsvHistoryHot.goneIf(true)
                    binding.rvSuggestions.goneIf(true)
                    setLoading(false)
                }
            }
        }
        viewModel.resultLiveData.observe(this@SearchActivity) {
            onResultReceived(it)
        }

        setupHistory()
        setupHotWords()
        setupSearchResultList()
        setupSuggestions()
    }

    private fun onResultReceived(it: Map<String, Any?>) {
        // HashMap(it) copies the map into a Serializable type so it can go into the Intent extra
        // under "resultMap".
        resultDispatcher.dispatch {
            val intent = Intent()
            intent.putExtra("resultMap", HashMap(it))
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun setupSearchResultList() {
        dataBinding.title.visibleIf(viewModel.getArgs().showTitle)

        // The three callbacks handle a row click, a follow toggle (also tracked with the model
        // version and extras) and an SKU click.
        searchAdapter = MerchantBrandRecordAdapter(viewModel.getArgs().showFollow, { searchResult, pos ->
            viewModel.merchantBrandClicked(searchResult, pos)
        }, { searchResult, r, follow ->
            viewModel.followMerchantBrand(searchResult, r, follow)
            AnalyticsTracker.track(Action.FollowClick, params = mapOf("modelVersion" to viewModel.getModelExtra()?.version, "modelExtras" to viewModel.getModelExtra()?.extra, "merchantBrandId" to searchResult.id))
        }, { merchantBrand, sku, position ->
            if (sku.actionUrl != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    deepLinkHandler.handleDeepLink(sku.actionUrl)
                }
            }

            viewModel.merchantSkuClicked(merchantBrand, sku, position)
        })

        viewModel.searchMerchantBrandRecordListLiveData.observe(this@SearchActivity) { }

        dataBinding.rvSearchResult.adapter = searchAdapter
        dataBinding.rvSearchResult.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // With no header, every row gets a 16dp top gap. With one header, position 0 (header)
            // gives 0 − 1 = −1 and position 1 gives 0, so both get no gap; position 2 gives 1 and
            // gets 16dp.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (searchAdapter.headerLayoutCount == 0) {
                    outRect.top = 16.dp
                } else {
                    outRect.top = if (parent.getChildAdapterPosition(view) - searchAdapter.headerLayoutCount <= 0) {
                        0
                    } else {
                        16.dp
                    }
                }
            }
        })

        // Posted so focus is requested after the view is attached and laid out.
        dataBinding.search.post {
            dataBinding.search.requestFocus()
        }
        viewModel.totalCounts.observe(this@SearchActivity) {
            // Posted so the full refresh runs on the next frame rather than inside the observer
            // call.
            dataBinding.rvSearchResult.post {
                searchAdapter.notifyDataSetChanged()
            }
        }

        // The title view must be removed from its layout parent before it can become the adapter
        // header, since a view cannot have two parents. Adding it makes headerLayoutCount 1 for
        // the decoration above.
        if (viewModel.getArgs().showTitle) {
            val searchTitleView = dataBinding.title
            (searchTitleView.parent as ViewGroup).removeView(searchTitleView)
            searchAdapter.addHeaderView(searchTitleView)
        }

        val exposureHelper = createExposureTracker()
        // Each new result count turns on exposure tracking and rebuilds the title from the current
        // box text.
        viewModel.resultCounts.observe(this@SearchActivity) {
            exposureHelper.setActive(true)
            val cur = dataBinding.search.text.toString()

            var title = ResourceUtils.getString(R.string.search_result_title, cur)

            // Keep the title within two lines: shorten the keyword in the middle if needed,
            // then break the text after as many characters as fit on the first line.
            val titleWidth = dataBinding.title.paint.measureText(title)
            val recyclerView = dataBinding.rvSearchResult
            // For example, a 1080 px wide screen with 16 px padding on each side gives maxWidth
            // 1048.
            val maxWidth = max(
                0,
                resources.displayMetrics.widthPixels -
                    recyclerView.paddingLeft -
                    recyclerView.paddingRight
            )
            // Two lines of width, less two text sizes as slack. With maxWidth 1048 and textSize 40
            // this is 2096 − 80 = 2016.
            val maxTitleWidth = maxWidth * 2 - 2 * dataBinding.title.paint.textSize
            if (titleWidth > maxTitleWidth) {
                // The keyword is shortened in the middle to the room left after the title template
                // filled with "…". For example, if the full title measures 2500 > 2016, only the
                // keyword part is cut, so the surrounding template text stays whole.
                title = ResourceUtils.getString(
                    R.string.search_result_title,
                    TextUtils.ellipsize(
                        cur,
                        dataBinding.title.paint,
                        maxTitleWidth - dataBinding.title.paint.measureText(
                            ResourceUtils.getString(
                                R.string.search_result_title,
                                "…"
                            )
                        ),
                        TextUtils.TruncateAt.MIDDLE
                    )
                )
            }

            val widths = floatArrayOf(0f)
            // breakText returns how many leading characters fit in maxWidth − 2·textSize, for
            // example 1048 − 80 = 968 px.
            val charCount = dataBinding.title.paint
                .breakText(
                    title,
                    0, title.length,
                    true,
                    maxWidth - 2 * dataBinding.title.paint.textSize, widths
                )
            // If 30 characters fit and the title has 50, a newline goes at index 30. If the whole
            // title fits, no break is added.
            val firstLineSize = kotlin.math.min(title.length, charCount)
            val sb = StringBuilder(title)
            if (firstLineSize < title.length) {
                sb.insert(firstLineSize, "\n")
            }
            dataBinding.title.text = sb
        }
    }

    private fun setupHotWords() {
        // When hot words are turned off in the args, nothing is set up or requested.
        if (viewModel.getArgs().showHotWords.not()) return
        val layeoutManager = FlexboxLayoutManager(this@SearchActivity)
        // A tapped hot word is tracked immediately, searched, and then written into the box with
        // the cursor moved to the end.
        val adapter = SearchSuggestionsHotAdapter { result, index ->
            AnalyticsTracker.track(Action.SearchRecommendKeyWordsClick, params = mapOf("query" to result, "index" to index.toString(), "modelVersion" to viewModel.historyModelVersion, "modelExtras" to viewModel.historyModelExtra), immediately = true)
            viewModel.setInputText(result)
            viewModel.clickSearch(result)
            KeyboardUtils.hideSoftInput(dataBinding.search)
            dataBinding.search.setText(result)
            dataBinding.search.setSelection(dataBinding.search.length())
        }
        dataBinding.emptyHotWords.layoutManager = layeoutManager
        dataBinding.emptyHotWords.adapter = adapter

        viewModel.requestHotWords()
    }

    private fun setupHistory() {
        // With history disabled in the args, the history list is neither observed nor requested.
        if (viewModel.getArgs().enableHistory.not()) {
            return
        }
        viewModel.historyList.observe(this@SearchActivity) { list ->
            val stringList = arrayListOf<String>()
            // Only entries with a non-null displayName become chips, so chip indexes count only
            // named entries.
            list?.forEach {
                it.displayName?.let { name ->
                    stringList.add(name)
                }
            }

            dataBinding.flexbox.apply {
                if (stringList.isNotEmpty()) {
                    setData(stringList, viewModel.isHistoryExpanded())
                    // The last folded chip index is read 300 ms after setData and passed to the
                    // view model, not straight after it.
                    postDelayed({
                        viewModel.updateLastFoldedBoxIndex(dataBinding.flexbox.getLastFoldedBoxIndex())
                    }, 300L)
                } else {
                    clearItems()
                }
            }
        }

        dataBinding.flexbox.setOnFlexboxClickListener(object : FlexboxClickListener {
            override fun onItemClick(index: Int) {
                // The same non-null filter as the chip list keeps indexes aligned. For example,
                // with history [unnamed, B, C], the chips are [B, C] and tapping index 0 picks B.
                viewModel.historyList.value?.filter { it.displayName != null }?.let {
                    viewModel.merchantBrandClicked(it[index], index)
                }
            }

            // Folding collapses both the view model's expand flag and the flexbox, then reports
            // the new last folded index.
            override fun onFoldClick() {
                viewModel.setHistoryExpand(false)
                dataBinding.flexbox.setExpand(false)
                viewModel.refreshFoldedBoxIndex(dataBinding.flexbox.getLastFoldedBoxIndex())
            }
        })

        viewModel.requestHistory()
    }

    private fun setupSuggestions() {
        suggestionsAdapter = SuggestionsAdapter(this@SearchActivity).apply {
            // Rows that are not a SearchSuggestion, or that have null text, are ignored. Otherwise
            // the text fills the box, is searched, and the click is tracked immediately.
            setOnItemClickListener { adapter, _, position ->
                val item = adapter.getItem(position)
                if (item is SearchSuggestion) {
                    val text = item.text ?: return@setOnItemClickListener
                    viewModel.setInputText(text)
                    dataBinding.search.setText(text)
                    dataBinding.search.setSelection(dataBinding.search.length())
                    viewModel.clickSearch(text)
                    KeyboardUtils.hideSoftInput(dataBinding.search)
                    AnalyticsTracker.track(Action.SearchAutocompleterClick, params = mapOf("text" to text, "modelVersion" to viewModel.suggestionModelVersion, "modelExtras" to viewModel.suggestionExtra), immediately = true)
                }
            }
        }

        dataBinding.rvSuggestions.addItemDecoration(
            DividerItemDecoration(this@SearchActivity, DividerItemDecoration.VERTICAL).apply {
                // The custom divider is applied only if the drawable resolves; otherwise
                // DividerItemDecoration keeps its default divider.
                ContextCompat.getDrawable(this@SearchActivity, R.drawable.divider_grey_line)?.let {
                    setDrawable(it)
                }
            }
        )
        dataBinding.rvSuggestions.adapter = suggestionsAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun setLoading(loading: Boolean) {
        // The overlay is shown before its animation starts, and on hide the animation is stopped
        // before the overlay is removed. State 5 is the only state that passes true.
        if (loading) {
            dataBinding.rootRefreshLayout.root.setVisible()
            dataBinding.rootRefreshLayout.refreshView.startLoading()
        } else {
            dataBinding.rootRefreshLayout.refreshView.stopLoading()
            dataBinding.rootRefreshLayout.root.gone()
        }
    }

    /**
     * Runs on the main thread for each posted FavoriteMerchantBrandResult and hands it to the view
     * model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavoriteMerchant(favoriteResult: FavoriteMerchantBrandResult) {
        viewModel.dealFavoriteResponse(favoriteResult)
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(Page.PageName.Search, null)
    }

    override fun onResume() {
        super.onResume()
        // A pending favorite result is passed to setResultForFlutter once and then cleared, so a
        // later resume does not send it again.
        val result = viewModel.getMerchantBrandFavoriteResult()
        if (result != null) {
            viewModel.setResultForFlutter(result)
            viewModel.setMerchantBrandFavoriteResult(null)
        }
    }

    private fun createExposureTracker(): MerchantExposureHelper {
        // Keeps the base exposure behavior and additionally forwards exposure and slide-skip
        // events to the adapter's tracking, but only for MerchantBrand items. Header or other
        // items get the base handling alone.
        return object : MerchantExposureHelper(dataBinding.rvSearchResult, searchAdapter, lifecycleScope, pageInfo()) {

            override fun onItemExposed(item: Any, i: Int, observeProportion: String) {
                super.onItemExposed(item, i, observeProportion)
                if (item is MerchantBrand) {
                    searchAdapter.trackExposure(item, i, observeProportion)
                }
            }

            override fun onItemSlideSkip(item: Any, i: Int, l: Long, observeProportion: String) {
                super.onItemSlideSkip(item, i, l, observeProportion)
                if (item is MerchantBrand) {
                    searchAdapter.trackSlideSkip(item, i, l, observeProportion)
                }
            }
        }
    }
}
