/*
 * The guide page shown to users who are not logged in (from the splash, and after a logout). Its
 * one button opens the login page, passing on the deepLink and EntrySourcePageName extras the
 * guide was opened with.
 */
package com.briretia.paylater.moudle.guide

import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseMvvmActivity
import com.briretia.paylater.R
import databinding.ActivityNewHomeGuideBinding
import timber.log.Timber

@Route(path = "/path/NewHomeGuideActivity")
class NewHomeGuideActivity : BaseMvvmActivity() {

    private lateinit var binding: ActivityNewHomeGuideBinding

    override fun getLayoutId() = R.layout.activity_new_home_guide

    override fun onBindingCreated(bind: ViewDataBinding) {
        binding = bind as ActivityNewHomeGuideBinding
    }

    override fun initView() {
        binding.guideStart.setOnClickListener { openLogin() }
    }

    // The guide stays below the login page, so Back from login returns here.
    private fun openLogin() {
        Timber.d("navigator /path/login")
        ARouter.getInstance().build("/path/login")
            .withString("deepLink", intent.getStringExtra("deepLink"))
            .withString("EntrySourcePageName", intent.getStringExtra("EntrySourcePageName"))
            .navigation(this)
    }
}
