/*
 * Shows the bank schemes a user can pick from to link an account, with an optional announcement
 * banner above the list. loadInitialData reads the schemes from intent extras and pushes them into
 * the view model's LiveData. The observer on that LiveData feeds BankAdapter. Both the observer
 * and the banner reach the list through the lateinit viewBinding, so initBinding must have run
 * first. Tapping a row tracks the choice and submits the form with the scheme's brand. The list is
 * saved to the instance state bundle and restored from it.
 */
package com.briretia.payment.bind.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.BaseActivityBinding
import databinding.FormBankAccountBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.cache.BroadCastUtil
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes
import com.briretia.commonbiz.network.PaymentMethodsResp
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.dp
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.payment.widget.AnnouncementView
import com.briretia.paylater.utils.CommUIConfig
import com.briretia.payment.R
import com.briretia.payment.bind.ui.viewModel.BankAccountViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import java.io.Serializable
import javax.inject.Inject

/**
 * Registered under this ARouter path so it can be opened by route string.
 */
@Route(path = "/payment/bank_account")
open class BindBankAccountActivity : Hilt_BindBankAccountActivity() {

    /**
     * Its key is used to fetch the announcement and handle its actions here, and to remove it in
     * onDestroy.
     */
    @Inject
    lateinit var broadcastUtil: BroadCastUtil

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    /**
     * Holds the bank list as LiveData, the only source the adapter reads from.
     */
    override val viewModel by viewModels<BankAccountViewModel>()

    /**
     * Set in initBinding; being lateinit, any earlier access throws.
     */
    private lateinit var viewBinding: FormBankAccountBinding

    override fun loadInitialData() {
        super.loadInitialData()
        // Starts empty, so missing extras give an empty list rather than null.
        val bankList = mutableListOf<PaymentMethodSupportedSchemes>()
        // A config passed directly takes precedence; the full response is searched only when this
        // extra is absent.
        val configInfo = intent.getSerializableExtra("paymentMethodConfigInfo") as? PaymentMethodConfigInfo
        if (configInfo != null) {
            bankList.addAll(configInfo.supportedSchemes ?: emptyList())
        } else {
            val resp = intent.getSerializableExtra("PAYMENT_METHOD_LIST") as? PaymentMethodsResp
            // A null response, a missing EDDA entry or null schemes all leave the list empty.
            bankList.addAll(findSupportedSchemes(resp) ?: emptyList())
        }
        // The observer is attached before the value is set, so the first list is delivered to
        // updateBankList once the activity is started.
        observeBankList()
        viewModel.bankList().value = bankList
        fetchBroadcasting()
    }

    /**
     * Fetches the announcement asynchronously and, if one exists, inserts it as the first header
     * of the list.
     */
    private fun fetchBroadcasting() {
        lifecycleScope.launch {
            broadcastUtil.fetchBroadcast(BroadCastUtil.key()) { broadcast ->
                broadcast ?: return@fetchBroadcast
                val view = View.inflate(this@BindBankAccountActivity, R.layout.item_announcement, null) as AnnouncementView
                view.bind(broadcast)
                // Full width and wrap height, with 16dp margins on every side except 4dp at the
                // bottom.
                view.layoutParams = ViewGroup.MarginLayoutParams(-1, -2).apply {
                    setMargins(dp(16), dp(16), dp(16), dp(4))
                }
                // The broadcastUtil handles button actions. DISMISS removes this header on the UI
                // thread, URL opens the content through deepLinkHandler on the main dispatcher,
                // and other actions do nothing here.
                view.setOnButtonClickListener { broadcast ->
                    broadcastUtil.handleAction(BroadCastUtil.key(), broadcast) { action, content ->
                        if (action == "DISMISS") {
                            runOnUiThread {
                                (viewBinding.list.adapter as BaseQuickAdapter<*, *>).removeHeaderView(view)
                            }
                        } else if (action == "URL") {
                            lifecycleScope.launch(Dispatchers.Main) {
                                deepLinkHandler.handleDeepLink(content)
                            }
                        }
                    }
                }
                (viewBinding.list.adapter as BaseQuickAdapter<*, *>).addHeaderView(view, 0)
                // When scrollY is under 10, the list scrolls to position 0 so the new header is in
                // view.
                if (viewBinding.list.scrollY < 10) {
                    viewBinding.list.scrollToPosition(0)
                }
            }
        }
    }

    private fun observeBankList() = viewModel.bankList().observe(this, ::updateBankList)

    private fun updateBankList(list: List<PaymentMethodSupportedSchemes>?) {
        (viewBinding.list.adapter as BankAdapter).setList(list)
    }

    /**
     * Open so subclasses can choose schemes another way. By default it returns the schemes of the
     * first method whose type is EDDA. It returns null when the response, its config, the method
     * list or a matching entry is missing.
     */
    open fun findSupportedSchemes(resp: PaymentMethodsResp?): List<PaymentMethodSupportedSchemes>? {
        return resp?.paymentConfig?.paymentMethodInfo?.let {
            it.find { it.paymentMethodType == "EDDA" }?.supportedSchemes
        }
    }

    /**
     * Positions with no item are ignored. Otherwise onBankSelected runs first, so its NextClick
     * event is tracked before SelectBankAccountClick, which carries the brand as bankCode.
     */
    private fun onBankItemClick(
        view: RecyclerView,
        adpter: BaseQuickAdapter<*, *>,
        itemView: View,
        position: Int
    ) {
        (view.adapter as BankAdapter).getItemOrNull(position)?.let {
            onBankSelected(it)
            AnalyticsTracker.track(
                ActionOuterClass.Action.SelectBankAccountClick,
                params = mapOf("bankCode" to it.supportedBrand),
                immediately = true
            )
        }
    }

    override fun provideViewModel(): BankAccountViewModel? {
        return viewModel
    }

    /**
     * Open so subclasses can change what picking a bank does; by default it tracks NextClick and
     * submits the action form with the scheme's brand.
     */
    protected open fun onBankSelected(bank: PaymentMethodSupportedSchemes) {
        AnalyticsTracker.track(ActionOuterClass.Action.NextClick, immediately = true)
        submitActionForm(bank.supportedBrand)
    }

    /**
     * Any binding that is not a BaseActivityBinding fails this cast with ClassCastException.
     */
    override fun bindContent(binding: ViewDataBinding?) {
        initBinding(binding as BaseActivityBinding)
    }

    /**
     * Returns the same type that findSupportedSchemes searches for.
     */
    override val paymentMethodType: String = "EDDA"

    override fun initBinding(binding: BaseActivityBinding) {
        super.initBinding(binding)

        // Inflates the form into the base layout's contentContainer and attaches it there, since
        // the last argument is true.
        this.viewBinding = DataBindingUtil
            .inflate<ViewDataBinding>(
                layoutInflater,
                R.layout.layout_bind_bank_account_form,
                (getDataBinding() as BaseActivityBinding).contentContainer,
                true
            ) as FormBankAccountBinding

        viewBinding.list.apply {
            // The UI config and scheme extras are both optional and may be passed as null.
            adapter = BankAdapter(
                intent.getSerializableExtra("UiConfig") as? CommUIConfig,
                intent.getSerializableExtra("paymentMethodSchemes") as? PaymentMethodSupportedSchemes
            )
            layoutManager = LinearLayoutManager(context)

            addItemDecoration(ItemDivider())

            (adapter as BankAdapter).setOnItemClickListener { adpter, itemView, position ->
                onBankItemClick(this, adpter, itemView, position)
            }
        }
    }

    override fun getTitleText(): String {
        return StringUtils.getString(R.string.select_bank_account)
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(Page.PageName.SelectBankAccount, null)
    }

    override fun isToolbarEnabled(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is ignored while the transition page is showing
        val fragment = supportFragmentManager.findFragmentByTag(LinkBankTransitionPage::class.java.name)
        // Also checking isVisible lets back work when the fragment is added but hidden.
        if (fragment != null && fragment.isVisible) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops this page's announcement under the same key that was used to fetch it.
        broadcastUtil.removeBroadcast(BroadCastUtil.key())
    }

    // Draws a divider under each item, inset on both sides except below the last one
    class ItemDivider : RecyclerView.ItemDecoration() {

        private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = StringUtils.getColor(R.color.tab_stroke)
        }

        private val horizontalInset = dp(16)
        /**
         * Reused for every child so drawing allocates no new Rect.
         */
        private val tempRect = Rect()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Reserves half a dp below every item for the line.
            outRect.bottom = dp(0.5)
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val count = parent.childCount
            // The loop starts at index 0, so every attached child gets a line drawn under it.
            for (i in 0 until count) {
                val child = parent.getChildAt(i)
                parent.getDecoratedBoundsWithMargins(child, tempRect)
                // Adding translationY keeps the line with its item while the item is translated,
                // such as during animations.
                val lineY = tempRect.bottom + child.translationY
                val childAdapterPosition: Int = parent.getChildAdapterPosition(child)
                // For example, with 5 items position 4 is last, so its line spans the full width
                // while the others are inset 16dp at each end.
                val isLastItem = childAdapterPosition == (parent.adapter?.itemCount ?: 0) - 1

                val startX = if (isLastItem)
                    0.0f
                else
                    horizontalInset.toFloat()

                val endX = if (isLastItem)
                    parent.width.toFloat()
                else parent.width.toFloat() - horizontalInset
                c.drawLine(startX, lineY, endX, lineY, dividerPaint)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Replaces the list with the one onSaveInstanceState stored under the BankList key.
        viewModel.bankList().value = savedInstanceState.getSerializable("BankList") as List<PaymentMethodSupportedSchemes>
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the current list under BankList for onRestoreInstanceState.
        outState.putSerializable("BankList", viewModel.bankList().value as Serializable)
    }
}
