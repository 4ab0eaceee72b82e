/*
 * Shows one merchant's SKUs in a two-column staggered grid with three sort tabs, loading, empty
 * and error states, a scroll-to-top button, and item clicks that follow each SKU's link.
 * initViewBinding builds the adapter, grid and UpdatedLabelDismissChecker, and initData then reads
 * the merchant id, creates the exposure helper and observes the view model, so initData needs the
 * adapter to exist already. Tab clicks write sortType and priceSort, and the observers of those
 * values highlight the tab, swap the price icon and call loadSkus. The skuList observer replaces
 * the grid for page 0 and appends for later pages. The host calls the FragmentVisibilityListener
 * methods to pass padding, pause or leave this tab, or ask for the default sort.
 */
package com.briretia.paylater.moudle.merchant.ui

import databinding.FragmentMerchantSkuListBinding
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseActivity
import com.briretia.commonbiz.network.Sku
import com.briretia.core.analytics.PageInfo
import proto.Page
import com.briretia.core.utils.getDrawableById
import com.briretia.core.utils.hide
import com.briretia.core.utils.setFontWeight
import com.briretia.core.utils.show
import com.briretia.core.view.SpacingItemDecoration
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.merchant.ui.viewModel.NewSkuViewModel
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dylanc.loadinghelper.ViewType
import app.exposure.SkuExposureHelper as SkuObserveEventHelper
import adapter.SkuAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

class SkuListFragment :
    Hilt_SkuListFragment(),
    View.OnClickListener,
    FragmentVisibilityListener {
    /**
     * Stored separately from the view so that a padding sent by the host before the view exists is
     * still applied later, in initViewBinding.
     */
    private var topPadding: Int = 0
    private lateinit var skuAdapter: SkuAdapter
    /**
     * Pixels scrolled down since the grid was last reset to page 0. It sets when the scroll-to-top
     * button shows and how far scrollToTop scrolls back.
     */
    private var scrollDistance = 0
    private lateinit var skuObserveEventHelper: SkuObserveEventHelper
    private val viewModel: NewSkuViewModel by viewModels()
    /**
     * Stays null until initViewBinding creates it, so the host callbacks use safe calls and do
     * nothing if they arrive earlier.
     */
    private var updatedLabelDismissChecker: UpdatedLabelDismissChecker? = null

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler
    /**
     * Read once, on first access, which is the first scroll event, and then cached. A later change
     * in the grid's height does not move the scroll-to-top threshold.
     */
    private val recyclerHeight: Int by lazy {
        dataBinding.recyclerView.height
    }
    /**
     * Looked up in the host activity on every read. It is 0 when the fragment is detached or the
     * activity has no abl_main view.
     */
    private val appBarHeight: Int
        get() = activity?.findViewById<View>(R.id.abl_main)?.height ?: 0

    private val sortTabViews: List<View> by lazy {
        listOf(dataBinding.tvNewest, dataBinding.tvPopular, dataBinding.llPrice)
    }

    override fun getLayoutId(): Int = R.layout.fragment_merchant_sku_list

    /** A tab of the merchant page reports on the page that holds it. */
    override fun getAnalyticsPage(): PageInfo = (activity as? BaseActivity)?.pageInfo() ?: PageInfo(Page.PageName.PageNull)

    /**
     * A tab can be a TextView or a container. For a container, only a TextView as its first child
     * gets restyled.
     */
    private fun findTextView(view: View): TextView? {
        return (view as? TextView) ?: (view as? ViewGroup)?.getChildAt(0) as? TextView
    }

    /**
     * Only tabs whose selected state actually changes get a new font weight, so picking the same
     * tab again touches no views.
     */
    private fun highlightSortTab(activeView: View) {
        sortTabViews.forEach { tab ->
            val selected = tab == activeView
            if (tab.isSelected != selected) {
                tab.isSelected = selected
                findTextView(tab)?.setFontWeight(if (selected) "bold" else "regular")
            }
        }
    }

    /**
     * The view check lets this run safely from any point in the lifecycle.
     */
    private fun applyTopPadding() {
        if (view != null) {
            dataBinding.containerLayout.setPadding(0, topPadding, 0, 0)
        }
    }

    /**
     * Called by the host. The padding is kept even when there is no view yet.
     */
    override fun onTopPaddingChanged(padding: Int) {
        topPadding = padding
        if (view != null) {
            applyTopPadding()
        }
    }

    override fun pauseObserving() {
        updatedLabelDismissChecker?.pause()
    }

    /**
     * Called by the host to trigger the first load for this tab.
     */
    override fun loadDefaultSort() {
        applyDefaultSort()
    }

    /**
     * A change to any other page makes the dismiss checker leave; the host moving to this fragment
     * does nothing here.
     */
    override fun onChildFragmentChanged(position: Int, fragment: Fragment) {
        if (this != fragment) {
            updatedLabelDismissChecker?.onLeave()
        }
    }

    override fun initViewBinding(binding: FragmentMerchantSkuListBinding) {
        // Retry and the adapter's reload callback both load with resetPage = false, so the same
        // page is requested again rather than page 0.
        dataBinding.errorState.btnRetry.setOnClickListener(::retryLoad)
        skuAdapter = SkuAdapter(::reloadSkus).apply {
            setOnItemClickListener(::onSkuClicked)
        }
        // The grid is two columns, with 16dp and 32dp spacing between items and 8dp at the edges.
        this.dataBinding.recyclerView.run {
            adapter = skuAdapter
            layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                    .apply {
                        gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
                    }
            addItemDecoration(
                SpacingItemDecoration(
                    SizeUtils.dp2px(16f),
                    SizeUtils.dp2px(32f),
                    edgeSpacing = SizeUtils.dp2px(8f),
                )
            )
        }
        sortTabViews.forEach { it.setOnClickListener(this) }
        // Needs the recycler view and the finished adapter, so it must be built after both are set
        // up above.
        updatedLabelDismissChecker = UpdatedLabelDismissChecker(
            dataBinding.recyclerView,
            skuAdapter,
            lifecycleScope,
        )
        applyTopPadding()
        // Another fragment can post a visible-bottom position under this key, and it is forwarded
        // to the dismiss checker.
        setFragmentResultListener("REQUEST_KEY_MERCHANT_HOMEPAGE") { _, bundle ->
            onVisibleBottomResult(bundle)
        }
        dataBinding.ivScrollToTop.setOnClickListener(::scrollToTop)
        dataBinding.recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // This is a running total of vertical scroll since page 0 was last shown; it
                    // drifts from the true offset whenever the list otherwise resets without scroll events.
                    scrollDistance += dy
                    // Example: with a 1200px grid, the button shows once the running total reaches
                    // 1200 and hides again if scrolling up takes it below 1200.
                    if (scrollDistance >= recyclerHeight) {
                        if (this@SkuListFragment.dataBinding.ivScrollToTop.isGone) {
                            this@SkuListFragment.dataBinding.ivScrollToTop.show()
                        }
                    } else {
                        if (this@SkuListFragment.dataBinding.ivScrollToTop.isVisible) {
                            this@SkuListFragment.dataBinding.ivScrollToTop.hide()
                        }
                    }
                }
            }
        )
    }

    /**
     * Sets LATEST only when no sort has been chosen yet, so a sort the user picked is kept. The
     * sortType observer then starts the load.
     */
    private fun applyDefaultSort() {
        if (viewModel.sortType.value == null) {
            viewModel.sortType.value = "LATEST"
        }
    }

    /**
     * Taps on views other than the three tabs return early without changing anything.
     */
    override fun onClick(v: View?) {
        val sort = when (v) {
            dataBinding.tvNewest -> "LATEST"
            dataBinding.tvPopular -> "POPULARITY"
            dataBinding.llPrice -> "PRICE"
            else -> null
        } ?: return

        // sortType is written only when it changes, so tapping LATEST or POPULARITY again does not
        // reload.
        if (viewModel.sortType.value != sort) {
            viewModel.sortType.value = sort
        }

        // Each tap on the price tab cycles UNSET to ASC, ASC to DESC, and DESC back to ASC. Any
        // other tab sets UNSET, which changes only the icon.
        viewModel.priceSort.value =
            if (sort == "PRICE") {
                if (viewModel.priceSort.value == "ASC") "DESC" else "ASC"
            } else {
                "UNSET"
            }

        // Reports the tab with the exposure helper's own labels, together with the lowercased
        // price direction.
        skuObserveEventHelper.updateTabAndSort(
            when (sort) {
                "LATEST" -> "newest"
                "POPULARITY" -> "popular"
                "PRICE" -> "price"
                else -> "newest"
            },
            viewModel.priceSort.value?.lowercase(),
        )
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            dataBinding.loadingState.root.show()
            dataBinding.loadingState.animView.startLoading()
        } else {
            dataBinding.loadingState.animView.stopLoading()
            dataBinding.loadingState.root.hide()
        }
    }

    override fun initData() {
        // A fragment created without newInstance gets an empty merchant id here.
        viewModel.merchantBrandId = arguments?.getString("KEY_MERCHANT_ID") ?: ""
        skuObserveEventHelper = SkuObserveEventHelper(
            dataBinding.recyclerView,
            skuAdapter,
            lifecycleScope,
            pageInfo,
            viewModel.merchantBrandId,
        )

        // Each state shows exactly one of the grid, empty view, error view or loading animation.
        viewModel.viewState.observe(this) { type ->
            if (type == null) return@observe
            when (type) {
                ViewType.CONTENT -> {
                    dataBinding.recyclerView.show()
                    dataBinding.emptyState.root.hide()
                    dataBinding.errorState.root.hide()
                    showLoading(false)
                }
                ViewType.EMPTY -> {
                    dataBinding.recyclerView.hide()
                    dataBinding.emptyState.root.show()
                    dataBinding.errorState.root.hide()
                    showLoading(false)
                }
                ViewType.LOADING -> {
                    dataBinding.recyclerView.hide()
                    dataBinding.emptyState.root.hide()
                    dataBinding.errorState.root.hide()
                    showLoading(true)
                }
                ViewType.ERROR -> {
                    dataBinding.recyclerView.hide()
                    dataBinding.emptyState.root.hide()
                    dataBinding.errorState.root.show()
                    showLoading(false)
                }
                else -> {
                }
            }
        }
        // Price loads start here, not in the sortType observer. They use resetPage = true and
        // showLoading = false, so the grid stays visible while the order changes.
        viewModel.priceSort.observe(this) { sort ->
            if (sort == null) return@observe
            dataBinding.ivSortIcon.setImageDrawable(
                getDrawableById(
                    when (sort) {
                        "ASC" -> R.drawable.ic_order_asc
                        "DESC" -> R.drawable.ic_order_desc
                        else -> R.drawable.ic_order_default
                    }
                )
            )

            if (sort != "UNSET") {
                // 价格排序变化时，也应触发数据重新加载
                viewModel.loadSkus(resetPage = true, showLoading = false)
            }
        }
        // The PRICE case only highlights the tab because priceSort, written right after sortType
        // in onClick, starts that load.
        viewModel.sortType.observe(this) { sort ->
            when (sort) {
                "LATEST" -> {
                    highlightSortTab(dataBinding.tvNewest)
                    viewModel.loadSkus(resetPage = true, true)
                }
                "POPULARITY" -> {
                    highlightSortTab(dataBinding.tvPopular)
                    viewModel.loadSkus(resetPage = true, true)
                }
                "PRICE" -> {
                    highlightSortTab(dataBinding.llPrice)
                }
            }
        }
        viewModel.skuList.observe(this) { list ->
            if (list == null) return@observe
            // A page-0 result replaces the whole list, clears the scroll total, hides the button
            // and jumps to the top, so the next scroll count starts from 0. It also marks the page
            // as loaded and turns on exposure tracking.
            if (viewModel.page == 0) {
                skuAdapter.setList(list)
                scrollDistance = 0
                dataBinding.ivScrollToTop.hide()
                (dataBinding.recyclerView.layoutManager as StaggeredGridLayoutManager).scrollToPositionWithOffset(
                    0,
                    0
                )
                viewModel.markPageLoaded()
                skuObserveEventHelper.setActive(true)
            } else {
                skuAdapter.appendItems(list)
            }
        }
    }

    /**
     * Example: after scrolling down 2400px with a 300px app bar, this smooth-scrolls up 2700px.
     * The extra distance is the abl_main view's height.
     */
    private fun scrollToTop(view: View) {
        dataBinding.recyclerView.run {
            // 先停止所有正在进行的滚动动画
            stopScroll()
            // 模拟惯性滚动效果
            startNestedScroll(
                ViewCompat.SCROLL_AXIS_VERTICAL,
                ViewCompat.TYPE_NON_TOUCH
            )
            smoothScrollBy(0, -scrollDistance - appBarHeight)
        }
    }

    private fun retryLoad(view: View) {
        viewModel.loadSkus(resetPage = false, showLoading = true)
    }

    private fun reloadSkus() {
        viewModel.loadSkus(resetPage = false, showLoading = true)
    }

    /**
     * A missing key yields -1, so only positions of 0 or more reach the checker.
     */
    private fun onVisibleBottomResult(bundle: Bundle) {
        val position = bundle.getInt("KEY_VISIBLE_BOTTOM", -1)
        if (position > -1) {
            updatedLabelDismissChecker?.dismissVisibleBottom(position)
        }
    }

    /**
     * Items that are not a Sku are ignored. A Sku without an actionUrl only records the click.
     */
    private fun onSkuClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        (skuAdapter.getItem(position) as? Sku)?.let { sku ->
            viewModel.recordSkuClick(sku, position)

            // The deep link is handled on the IO dispatcher within this fragment's lifecycleScope.
            sku.actionUrl?.let { navUrl ->
                lifecycleScope.launch(Dispatchers.IO) {
                    deepLinkHandler.handleDeepLink(navUrl)
                }
            }
        }
    }

    companion object {
        /**
         * Stores the merchant id in the arguments, where initData reads it back.
         */
        fun newInstance(merchantBrandId: String): SkuListFragment {
            return SkuListFragment().apply {
                arguments = bundleOf("KEY_MERCHANT_ID" to merchantBrandId)
            }
        }
    }
}
