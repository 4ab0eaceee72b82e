/*
 * Base screen shown after a successful payment. Subclasses supply the view model, the texts, the
 * page type and the OK handling, and this class binds them into a shared layout with a two-column
 * grid of recommended banners and merchant brands. bindViews pushes the subclass texts into the
 * view model, observes its recommended items, builds the grid, and wires the OK button and the
 * header scroll listener, while initData asks the view model to load. Banner and merchant taps are
 * tracked and then routed through the injected deep-link handler or a router path. The toolbar
 * title stays hidden until the collapsing header scrolls past a threshold that is measured on the
 * first scroll.
 */
package com.briretia.paylater.moudle.payment.result

import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.network.RecommendedMerchantBrand
import com.briretia.core.analytics.EventHelper
import com.briretia.core.utils.dpToPx
import com.briretia.core.utils.onSingleClick
import com.briretia.core.utils.visibleIf
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.payment.result.ui.viewModel.BasePaymentResultViewModel
import com.briretia.paylater.widget.behavior.HeaderViewBehavior
import databinding.ActivityBasePaymentSuccessBinding
import javax.inject.Inject
import kotlinx.coroutines.a0_2
import kotlinx.coroutines.launch
import listener.HeaderScrollListener
import proto.ActionOuterClass.Action
import recommend.ui.ItemSpacingDecoration
import recommend.ui.RecommendMultiAdapter
import timber.log.Timber
import tracking.RecyclerEventHelper

abstract class BasePaymentSuccessActivity : BaseBindingActivity<ActivityBasePaymentSuccessBinding>() {

    /**
     * createViewModel runs once, on first access from initData or bindViews, so a subclass must be
     * able to build its view model by then.
     */
    private val viewModel by lazy { createViewModel() }
    private lateinit var adapter: RecommendMultiAdapter
    private lateinit var eventHelper: RecyclerEventHelper

    protected abstract fun createViewModel(): BasePaymentResultViewModel

    protected abstract val titleText: String
    protected abstract val tertiaryText: String
    protected abstract val secondaryText: String
    protected abstract val pageType: String

    protected abstract fun onOkAction()

    /**
     * -1 means not yet measured, and onOffsetChanged replaces it on the first header offset
     * change.
     */
    var collapseThreshold = -1
    /**
     * Last banner position reported by the adapter, read by onTrack to choose which banner is
     * logged as shown.
     */
    private var selectedBannerIndex = 0

    override fun beforeInflate(bundle: Bundle?): Boolean {
        // Lets the layout draw under the status bar, which is made transparent below, with dark
        // status icons.
        val flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView?.systemUiVisibility = flag
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    override fun getLayoutId() = R.layout.activity_base_payment_success

    override fun initData() {
        viewModel.loadData()
    }

    override fun initViewBinding(binding: ViewDataBinding) {
        bindViews(binding as ActivityBasePaymentSuccessBinding)
    }

    private fun initRecyclerView() {
        dataBinding.recyclerView.apply {
            val spacing = dpToPx(16)
            layoutManager = GridLayoutManager(this@BasePaymentSuccessActivity, 2)
            addItemDecoration(
                ItemSpacingDecoration(
                    spacing,
                    spacing,
                    dpToPx(20),
                    2
                )
            )

            // Banner taps log the banner name and URL before opening the URL as a deep link, and
            // merchant-brand taps open the merchant home route with the brand id and follow flag.
            val multiAdapter = RecommendMultiAdapter(
                clickBannerAction = { url, bannerName ->
                    EventHelper.trackEvent(
                        Action.BannerClick, data = mapOf(
                            "bannerName" to bannerName,
                            "URL" to url
                        ), onlyOnce = true
                    )
                    lifecycleScope.launch(a0_2.b()) {
                        deepLinkHandler.handleDeepLink(
                            url
                        )
                    }
                },
                bannerPosition = {
                    selectedBannerIndex = it
                },
                clickAction = { id, isFollow ->
                    EventHelper.trackEvent(Action.CurrentMerchantBrandClick)
                    if (isFollow) {
                        // A follow tap logs this event in addition to the plain brand click above.
                        EventHelper.trackEvent(Action.CurrentMerchantBrandFollowClick, onlyOnce = true)
                    }
                    val path = "/path/NewMerchantHomePageActivity"
                    Timber.b("navigator $path")
                    ARouter.getInstance().build(path)
                        .withString("merchantBrandId", id)
                        .withBoolean("MerchantBrandFollow", isFollow)
                        .navigation()
                },
            )
            // The clicked position is looked up in the adapter's list, and items that are not
            // RecommendedMerchantBrand are ignored.
            multiAdapter.l0 { _, _, position ->
                val item = multiAdapter.z().getOrNull(position)
                (item as? RecommendedMerchantBrand)?.let { merchant ->
                    EventHelper.trackEvent(
                        Action.MerchantBrandClick, data = eventHelper.merchantEventParams(merchant),
                        onlyOnce = true
                    )
                    lifecycleScope.launch(a0_2.b()) {
                        val url = when {
                            // A brand for which hasEmptyOnlineOutlet() is true opens actionUrl2;
                            // every other brand opens actionUrl.
                            merchant.hasEmptyOnlineOutlet() -> merchant.actionUrl2
                            else -> merchant.actionUrl
                        }
                        deepLinkHandler.handleDeepLink(url)
                    }
                }
            }
            dataBinding.tvTitle.text = titleText
            // Assigns the activity field, because the bare adapter on the next line resolves to
            // the RecyclerView's own property inside apply.
            this@BasePaymentSuccessActivity.adapter = multiAdapter
            adapter = multiAdapter

            eventHelper = RecyclerEventHelper(
                this,
                multiAdapter,
                lifecycleScope,
                onTrack = { banners ->
                    banners.getOrNull(selectedBannerIndex)?.apply {
                        // getOrNull means that a stale index beyond the current banner list logs
                        // nothing.
                        EventHelper.trackEvent(
                            Action.BannerShow, data = mapOf(
                                "bannerName" to this.title,
                                "URL" to this.linkUrl
                            )
                        )
                    }
                },
                source = eventPageImpl()
            )
        }
    }

    protected abstract fun setupExtraViews()

    open fun bindViews(binding: ActivityBasePaymentSuccessBinding) {
        binding.setViewModel(viewModel)
        viewModel.setPageType(pageType)
        viewModel.setTertiaryText(tertiaryText)
        viewModel.setSecondaryText(secondaryText)

        // This observer uses adapter and eventHelper, which initRecyclerView assigns below, so
        // both must be set before the first value arrives.
        viewModel.recommendItems().observe(this) {
            if (it.isNotEmpty()) {
                adapter.e0(it)
                eventHelper.trackVisibleItems()
            }
            // The OK button area shows only when there are no recommendations; a non-empty list
            // goes to the adapter and triggers a visibility check.
            dataBinding.buttonLayout.visibleIf(
                it.isEmpty()
            )
        }
        initRecyclerView()
        binding.toolbarTitle.text = titleText
        binding.btnOk.onSingleClick {
            EventHelper.trackEvent(Action.OKClick)
            onOkAction()
        }
        setupExtraViews()

        // If the header has no HeaderViewBehavior, no listener is set, and the toolbar title alpha
        // is never changed here.
        val behavior = (binding.headerLayout.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
        (behavior as? HeaderViewBehavior)?.setScrollListener(object : HeaderScrollListener {
            override fun onOffsetChanged(offset: Int) {
                if (collapseThreshold == -1) {
                    // Header content top minus the toolbar title's text baseline area, for example
                    // 200 - 40 - (56 - 20) / 2 = 142, so an offset of -150 shows the title.
                    collapseThreshold = dataBinding.headerContent.top - dataBinding.toolbarTitle.top - (dataBinding.toolbarTitle.height - dataBinding.toolbarTitle.lineHeight) / 2
                }
                // The toolbar title only shows once the header has scrolled past the threshold
                dataBinding.toolbarTitle.alpha = if (-offset < collapseThreshold) 0f else 1f
            }

            override fun onScrollStart() {

            }

            override fun onScrollEnd() {
                // Visible items are checked again after each scroll settles, so newly exposed
                // cards get tracked.
                eventHelper.trackVisibleItems()
            }
        })
    }
}
