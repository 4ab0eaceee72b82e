/*
 * The tab host behind "/path/main". The tab comes from the "tab" extra (the home tab when there is
 * none) and survives recreation. Pages hosted in it reach it through onMainTabSelected and
 * onMainTabRefresh; it talks back to them with fragment results on its fragment manager:
 * "showSubTab" (the "subTab" extra) and "MainTabRefresh". Each tab's page is made on its first
 * selection and kept (hidden) while another tab is shown. The "deepLink" extra is followed once.
 */
package com.briretia.paylater.moudle.main.ui

import android.content.Intent
import android.net.Uri
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.mvvm.base.BaseMvvmActivity
import com.briretia.core.analytics.PageInfo
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.moudle.finance.BillsWebViewFragment
import com.briretia.paylater.utils.handleUnknownDeepLink
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.utils.handler.DeepLinkViewModel
import componentsupport.ComponentOwner
import com.briretia.paylater.R
import databinding.ActivityMainBinding
import proto.Page
import viewmodelsupport.ViewModelFactories

@Route(path = "/path/main")
class MainActivity : BaseMvvmActivity() {

    private lateinit var binding: ActivityMainBinding

    private var selectedTab = TAB_HOME

    private var restoredTab: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which runs initData.
        restoredTab = savedInstanceState?.getString(KEY_SELECTED_TAB)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId() = R.layout.activity_main

    /** The pages' shared view models (activityViewModels) come from the application's component. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(
            (application as ComponentOwner).generatedComponent(), super.defaultViewModelProviderFactory
        )

    override fun onBindingCreated(bind: ViewDataBinding) {
        binding = bind as ActivityMainBinding
    }

    override fun initView() {
        TABS.forEach { (name, label) ->
            val tabView = TextView(this).apply {
                tag = name
                setText(label)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener { selectTab(name) }
            }
            binding.mainTabBar.addView(tabView)
        }
    }

    override fun initData() {
        selectTab(restoredTab ?: intent.getStringExtra(EXTRA_TAB) ?: TAB_HOME)
        if (restoredTab == null) followDeepLink(intent.getStringExtra("deepLink"))
    }

    /** Opens the app link the splash or sign-in handed on; one this version can't open gets the prompt. */
    private fun followDeepLink(link: String?) {
        val handler = ViewModelProvider(this)[DeepLinkViewModel::class.java].deepLinkHandler
        when (handler.checkDeepLink(Uri.parse(link ?: return))) {
            DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE -> handleUnknownDeepLink(this)
            else -> handler.handleDeepLink(link)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Brought forward with CLEAR_TOP: switch to the tab it asks for, with its sub-tab if any.
        intent.getStringExtra(EXTRA_TAB)?.let { onMainTabSelected(it, intent.hasExtra(EXTRA_SUB_TAB)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SELECTED_TAB, selectedTab)
    }

    override fun pageInfo() = PageInfo(Page.PageName.Home)

    /** Switches to [tabName]; with [showSubTab], the page is told the sub-tab from the extras. */
    fun onMainTabSelected(tabName: String, showSubTab: Boolean) {
        selectTab(tabName)
        val subTab = intent.getStringExtra(EXTRA_SUB_TAB)
        if (showSubTab && subTab != null) {
            supportFragmentManager.setFragmentResult("showSubTab", bundleOf(EXTRA_SUB_TAB to subTab))
        }
    }

    /** Asks the page of [tabName] to reload, showing its loading state when [autoLoading]. */
    fun onMainTabRefresh(tabName: String, autoLoading: Boolean) {
        supportFragmentManager.setFragmentResult(
            "MainTabRefresh",
            bundleOf(EXTRA_TAB to tabName, "autoLoading" to autoLoading)
        )
    }

    // An unknown tab name leaves the selection as it is.
    private fun selectTab(tabName: String) {
        if (TABS.none { it.first == tabName }) return
        selectedTab = tabName
        for (i in 0 until binding.mainTabBar.childCount) {
            val tabView = binding.mainTabBar.getChildAt(i) as TextView
            tabView.isSelected = tabView.tag == tabName
            tabView.setTextColor(if (tabView.isSelected) Color.BLACK else Color.GRAY)
        }
        showPage(tabName)
    }

    private fun showPage(tabName: String) {
        val transaction = supportFragmentManager.beginTransaction()
        TABS.mapNotNull { supportFragmentManager.findFragmentByTag(it.first) }.forEach { transaction.hide(it) }
        val page = supportFragmentManager.findFragmentByTag(tabName)
        if (page != null) {
            transaction.show(page)
        } else {
            createPage(tabName)?.let { transaction.add(R.id.main_container, it, tabName) }
        }
        transaction.commitNow()
    }

    private fun createPage(tabName: String): Fragment? = when (tabName) {
        TAB_HOME -> NoMerchantHomeFragment()
        "bills" -> BillsWebViewFragment.newInstance(Argument(loadURL = AppEnv.getBaseUrl() + "bills"))
        "me" -> MeFragment()
        else -> null
    }

    private companion object {
        const val EXTRA_TAB = "tab"
        const val EXTRA_SUB_TAB = "subTab"
        const val KEY_SELECTED_TAB = "selectedTab"
        const val TAB_HOME = "home"
        val TABS = listOf(
            TAB_HOME to R.string.main_tab_home,
            "bills" to R.string.main_tab_bills,
            "me" to R.string.main_tab_me,
        )
    }
}
