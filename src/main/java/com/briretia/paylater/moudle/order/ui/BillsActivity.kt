/*
 * Shows a bills screen whose content is drawn behind a transparent status bar, with a back button
 * and a border view pushed down by the status bar height.
 */
package com.briretia.paylater.moudle.order.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import databinding.ActivityBillsBinding
import javax.inject.Inject

@Route(path = "/path/BNPLListPage")
class BillsActivity : Hilt_BillsActivity() {

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    override fun getLayoutId(): Int = R.layout.activity_bills

    fun setupBinding(binding: ActivityBillsBinding) {
        binding.backIv.setOnClickListener {
            onBackPressed()
        }
        val vLayoutParams = binding.border.layoutParams as ViewGroup.MarginLayoutParams
        // setupWindow lays content out under the status bar, so this margin keeps the border below
        // it.
        vLayoutParams.topMargin = globalConfigUtil.getStatusBarHeight()
    }

    override fun setupWindow(bundle: Bundle?): Boolean {
        // The light flag gives dark status icons, and layout fullscreen lets content extend
        // beneath the status bar.
        val flag =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.systemUiVisibility = flag
        window.statusBarColor =
            ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun initData() {
    }

    override fun initViewBinding(binding: ViewDataBinding) {
        // The cast throws ClassCastException unless the binding passed in is an
        // ActivityBillsBinding.
        setupBinding(binding as ActivityBillsBinding)
    }
}
