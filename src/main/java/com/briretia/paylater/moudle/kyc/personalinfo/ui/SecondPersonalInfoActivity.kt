/*
 * Shows a secondary form screen built from a list of fields passed in the intent, and returns the
 * filled fields to its caller as an activity result. initData must read the bury point before it
 * creates the form item factory, because both factory choices take that bury point's userInfo.
 * After that, the items are set and the container is laid out. The next button validates the form
 * and returns the fields. The toolbar back button finishes the screen without setting a result.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.clickWithDebounce
import com.briretia.paylater.deeplink.toDeepLinkData
import com.briretia.paylater.moudle.kyc.personalinfo.DefaultFormItemFactory
import com.briretia.paylater.moudle.kyc.personalinfo.FormItemFactory
import databinding.ActivitySecondPersonalInfoBinding
import timber.log.Timber

@Route(path = "/path/SecondPersonalInfoActivity")
class SecondPersonalInfoActivity : SecondPersonalInfoBaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_second_personal_info

    // Lay out behind a transparent status bar with dark status bar icons
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView?.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    /**
     * When validation fails, the screen stays open with no result. Otherwise fieldList is
     * converted with toDeepLinkData, and a null fieldList puts a null entry in the bundle.
     */
    override fun submitResult() {
        if (!validateForm()) return
        Intent().apply {
            putExtra(
                "bundle",
                bundleOf("SECOND_PERSONAL_RESULT_DATA" to fieldList?.toDeepLinkData())
            )
            // Callers must check for result code PersonalInfoFormActivity.SECOND_PERSONAL_RESULT and
            // read the "SECOND_PERSONAL_RESULT_DATA" entry from the "bundle" extra.
            setResult(PersonalInfoFormActivity.SECOND_PERSONAL_RESULT, this)
            this@SecondPersonalInfoActivity.finish()
        }
    }

    fun bindViews(binding: ActivitySecondPersonalInfoBinding) {
        // Finishing here sets no result, so the caller gets the default canceled code instead of
        // SECOND_PERSONAL_RESULT.
        binding.toolBar.setBackClickListener {
            finish()
        }
        binding.tvNext.clickWithDebounce { submitResult() }
    }

    override fun initData() {
        super.initData()
        // The safe casts turn a missing or wrongly typed extra into null rather than a crash.
        viewModel.setBuryPoint(intent.getSerializableExtra("USER_INFO") as? UserInfoForBuryPoint)
        fieldList = intent.getSerializableExtra("FIELDS") as? ArrayList<ModuleField?>
        // The toolbar title changes only when the "title" extra is present.
        intent.getStringExtra("title")?.let {
            binding.toolBar.setTitle(it)
        }
        // If the app bridge returns a FormItemFactory, that factory is used. Otherwise
        // DefaultFormItemFactory is built with the same userInfo.
        val iFactory = BridgeManager.getInstance().appBridge()
            .createFormItemFactory(this, viewModel.getBuryPoint()?.userInfo) as? FormItemFactory
            ?: DefaultFormItemFactory(this, viewModel.getBuryPoint()?.userInfo)
        formItemFactory = iFactory
        Timber.d("formItemFactory = $formItemFactory")
        // The factory is assigned and given the items before setupFormContainer runs.
        formItemFactory?.setItems(formItems)
        val layoutFormContainer = binding.container
        setupFormContainer(layoutFormContainer)
    }

    override fun initViewBinding(binding: ActivitySecondPersonalInfoBinding) {
        bindViews(binding)
    }

    override fun setNextButtonEnabled(isEnabled: Boolean) {
        binding.tvNext.isEnabled = isEnabled
    }
}
