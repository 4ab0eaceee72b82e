/*
 * Sets up the list and three status views, hooks them to BillsViewModel's two LiveData streams,
 * and then asks for a first load. The view model decides which view type shows, and this fragment
 * only mirrors it.
 */
package com.briretia.paylater.moudle.main.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bills.BillListAdapter
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.network.OrdersResponseItem
import com.briretia.core.analytics.trackEvent
import com.briretia.core.utils.visibleIf
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.ui.viewModel.BillsViewModel
import com.dylanc.loadinghelper.ViewType
import componentsupport.ComponentOwner
import proto.ActionOuterClass.Action
import viewmodelsupport.ViewModelFactories

/**
 * The bills list of the bills page (/path/BNPLListPage): the user's orders from the backend, one
 * row each as its card kind (BillListAdapter), with the loading, empty and error states of
 * BillsViewModel; the error view retries. A row's logo opens its merchant's page.
 */
class BillsFragment : Fragment(R.layout.fragment_bills), OrderClickListener {
    private val viewModel: BillsViewModel by viewModels()

    /**
     * by viewModels() builds BillsViewModel through this factory, which takes the application's
     * generated component and falls back to the default factory.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(
            (requireActivity().application as ComponentOwner).generatedComponent(), super.defaultViewModelProviderFactory
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.bills_list)
        val adapter = BillListAdapter(this)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        val loading = view.findViewById<View>(R.id.bills_loading)
        val empty = view.findViewById<View>(R.id.bills_empty)
        val error = view.findViewById<View>(R.id.bills_error)
        // Tapping the error view loads the orders again.
        error.setOnClickListener { viewModel.retryAction() }
        // Both observers are tied to the view's lifecycle, so a recreated view gets the view
        // model's latest list and type at once.
        viewModel.ordersLiveData.observe(viewLifecycleOwner) { adapter.setList(it) }
        // Each of the four views shows only for its own view type, so at most one is visible at a
        // time.
        viewModel.viewTypeLiveData.observe(viewLifecycleOwner) { type ->
            loading.visibleIf(type == ViewType.LOADING)
            list.visibleIf(type == ViewType.CONTENT)
            empty.visibleIf(type == ViewType.EMPTY)
            error.visibleIf(type == ViewType.ERROR)
        }
        // Only a fresh creation loads. After recreation, the surviving view model's LiveData
        // redelivers what it already holds.
        if (savedInstanceState == null) viewModel.retryAction()
    }

    override fun onBillClick(orderId: String, billState: OrdersResponseItem.BillState) {
        // This only tracks the tap; no page is opened for a row.
        trackEvent(Action.BillClick, extras = mapOf("orderId" to orderId, "billState" to billState.name))
    }

    override fun onBillLogoClick(orderId: String?, merchantBrandId: String?) {
        // Without a brand id there is no merchant page to open.
        merchantBrandId ?: return
        ARouter.getInstance().build("/path/NewMerchantHomePageActivity")
            .withString("merchantBrandId", merchantBrandId)
            .navigation()
    }
}
