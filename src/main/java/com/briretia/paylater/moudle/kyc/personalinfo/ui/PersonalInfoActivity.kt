/*
 * Shows a KYC personal-info form screen. initViewBinding wires the toolbar back button and the
 * next button, then initData fills the toolbar progress, title and tips and hands the form
 * container to the inherited setupFormContainer. Tapping the "VN_PROVINCE" item opens
 * ProvinceSearchFragment in the flContainer overlay. Its fragment result writes the chosen
 * province name back into both the field's input view and its uploadValue. While that overlay is
 * visible, the system back press does nothing.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.ui

import com.briretia.core.bridge.BridgeManager
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.Province
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.gone
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.setVisible
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemData
import databinding.ActivityPersonalInfoBinding
import javax.inject.Inject
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
@Route(path = "/path/PersonalInfoActivity")
class PersonalInfoActivity : Hilt_PersonalInfoActivity() {

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    override val viewModel: PersonalInfoViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_personal_info

    // Lay out behind a transparent status bar with dark status bar icons
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView?.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    fun bindViews(binding: ActivityPersonalInfoBinding) {
        ResourceUtils.setToolbarConfig(binding.toolBar, globalConfigUtil.getToolbarConfig())
        binding.toolBar.setBackClickListener {
            // A back tap first goes to tryPopForm, and the activity finishes only when tryPopForm
            // returns false.
            if (this@PersonalInfoActivity.tryPopForm()) {
                return@setBackClickListener
            }
            finish()
        }
        binding.tvNext.clickWithDebounce {
            submitResult()
        }
        // The bottom tip is shown only when the first value of the app config's KYC tip pair is
        // true.
        binding.llBottomTip.visibleIf(BridgeManager.getInstance().getAppConfig().tipIcon().first)
    }

    override fun initData() {
        super.initData()
        val toolbar = binding.toolBar
        toolbar.setTotalProgress(viewModel.getTotalProgress())
        toolbar.setProgress(viewModel.getCurrentProgress() to 1f)
        // The progress bar is shown exactly when the view model does not report it as hidden.
        toolbar.setProgressVisible(!viewModel.isProgressHidden())
        updateTitle()
        updateTips(viewModel.getBuryPoint()?.type)
        val container = binding.container
        setupFormContainer(container)
    }

    /**
     * The title is chosen in this order: the view model module's pageTitle, then the resolved
     * webPage of the credit module, then a fixed string picked by the bury point type. For
     * example, with no pageTitle, a blank resolved URL and type "ADDITIONAL_INFO", the toolbar
     * shows the additional-info title.
     */
    private fun updateTitle() {
        val module = getCreditModule()
        var title = BridgeManager.getInstance().appBridge().resolveUrl(module?.webPage)
        if (title.isNullOrBlank()) {
            title = if (viewModel.getBuryPoint()?.type == "ADDITIONAL_INFO") {
                ResourceUtils.getString(R.string.personal_info_add_info_title)
            } else {
                ResourceUtils.getString(R.string.personal_information)
            }
        }
        val pageTitle = viewModel.module?.pageTitle
        if (pageTitle != null) {
            title = pageTitle
        }
        binding.toolBar.setTitle(title)
    }

    /**
     * tvTip is shown only for "ADDITIONAL_INFO". tvTip1 and tvTip2 are hidden when their text is
     * null or blank, but their text is still set either way.
     */
    private fun updateTips(type: String?) {
        val module = getCreditModule()
        binding.tvTip.setVisible(type == "ADDITIONAL_INFO")
        val tvTip1 = binding.tvTip1
        val title = module?.title
        tvTip1.setVisible(!title.isNullOrBlank())
        val tvTip2 = binding.tvTip2
        val subtitle = module?.subtitle
        tvTip2.setVisible(!subtitle.isNullOrBlank())
        tvTip1.text = module?.title
        tvTip2.text = module?.subtitle
    }

    override fun initViewBinding(binding: ActivityPersonalInfoBinding) {
        bindViews(binding)
    }

    override fun onFormItemClicked(formItemData: FormItemData) {
        super.onFormItemClicked(formItemData)
        // Only the province field gets the search overlay; every other key stops after the base
        // handling.
        if (formItemData.key() == "VN_PROVINCE") {
            val fragment = ProvinceSearchFragment()
            binding.flContainer.visible()
            // The fragment receives the field's picker list and the item's current text, which it
            // can use to mark the existing choice.
            fragment.arguments = bundleOf(
                "province_data" to formItemData.moduleField()?.pickerList,
                "province_selected_item" to formItemData.itemView()?.text
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container, fragment)
                .commit()
            // Registering again under the same key replaces the earlier listener. Because this
            // activity is passed as the lifecycle owner, the listener follows the activity's
            // lifecycle.
            supportFragmentManager.setFragmentResultListener(
                "search_request_key",
                this
            ) { _, result ->
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                binding.flContainer.gone()
                val data = result.getSerializable("search_result_data")
                if (data is Province) {
                    val formModuleField = formItemData.moduleField()
                    val iFormItemFactory = formItemFactory
                    // If the field is null, the lookup uses an empty name.
                    val itemView = iFormItemFactory?.findItemView(formModuleField?.name ?: "")
                    itemView?.inputField?.setText(data.name)
                    // Storing the same name as uploadValue keeps the submitted value equal to the
                    // text on screen.
                    formModuleField?.uploadValue = data.name
                }
            }
        }
    }

    // Back is ignored while the province search overlay is shown
    override fun onBackPressed() {
        if (binding.flContainer.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    override fun setNextButtonEnabled(isEnabled: Boolean) {
        binding.tvNext.isEnabled = isEnabled
    }
}
