/*
 * Guide screen for the selfie step, working the same way as the KTP guide. Continue logs a
 * ContinueClick action and sets submitEnabled to true on the KtpViewModel shared through the
 * activity, which leaves the next step to whatever observes that flag.
 */
package com.briretia.moudle.credit.fragment

import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.mvvm.base.BaseFragment
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import databinding.SelfieGuideBinding
import id.co.shopintar.R
import proto.ActionOuterClass
import proto.Page

class SelfieGuideFragment : BaseFragment<SelfieGuideBinding>() {
    /**
     * The selfie step reuses KtpViewModel, and its activity scope gives all these fragments one
     * shared instance.
     */
    private val viewModel by activityViewModels<KtpViewModel>()
    override fun getAnalyticsPage(): AnalyticsLocation {
        return AnalyticsLocation(Page.PageName.SelfieUploadGuide)
    }

    override fun getLayoutId() = R.layout.fragment_selfie_guide

    override fun initViewBinding(binding: SelfieGuideBinding) {
    }

    override fun initData() {
        dataBinding.btnContinue.setOnClickListener {
            AnalyticsTracker.trackAction(ActionOuterClass.Action.ContinueClick)
            // This is the same flag the KTP guide and the face-check failure set.
            viewModel.submitEnabled.postValue(true)
        }
    }
}
