/*
 * Guide screen for the KTP photo step. Its only behaviour is the Continue button, which logs a
 * ContinueClick action and sets submitEnabled on the activity-scoped KtpViewModel, so whatever
 * observes that shared flag decides what happens next.
 */
package com.briretia.moudle.credit.fragment

import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.mvvm.base.BaseFragment
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import databinding.KtpGuideBinding
import id.co.shopintar.R
import proto.ActionOuterClass
import proto.Page

class KtpGuideFragment : BaseFragment<KtpGuideBinding>() {
    /**
     * Activity-scoped, so this fragment shares one KtpViewModel instance with its host activity.
     */
    private val viewModel: KtpViewModel by activityViewModels()

    override fun getAnalyticsPage(): AnalyticsLocation {
        return AnalyticsLocation(Page.PageName.IdPhotoUploadGuide)
    }

    override fun getLayoutId(): Int = R.layout.fragment_ktp_guide

    override fun initViewBinding(binding: KtpGuideBinding) {
    }

    override fun initData() {
        dataBinding.btnContinue.setOnClickListener {
            AnalyticsTracker.trackAction(ActionOuterClass.Action.ContinueClick)
            // Every click posts the same true value, asynchronously.
            viewModel.submitEnabled.postValue(true)
        }
    }
}
