package com.briretia.paylater.moudle.kyc.landingpage

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.clickWithDebounce
import com.briretia.paylater.moudle.kyc.KycAnalytics
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.task.FlowData
import databinding.ActivityReturnKycLandingPageBinding
import flowengine.FlowEngine
import proto.ActionOuterClass
import proto.Page

@Route(path = "/path/ReturnKycLandingPageActivity")
class ReturnKycLandingPageActivity : BaseBindingActivity<ActivityReturnKycLandingPageBinding>() {

    private val flowEngine by lazy {
        FlowEngine<FlowData>(this, intent.getStringExtra(FlowEngine.KEY_FLOW_ID) ?: "", KycPageNavigator(), KycPreStorage())
    }

    override fun pageInfo(): PageInfo = PageInfo(
        Page.PageName.ReturnKYCLandingPage,
        null
    )

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // Draw behind a transparent status bar with dark status bar icons
        val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.systemUiVisibility = uiOptions
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    /** The screen is a page of the flow named by its launching intent; without that flow it closes. */
    override fun validateArguments(savedInstanceState: Bundle?): Boolean = flowEngine.getCurrentPage() == null

    override fun getLayoutId(): Int {
        return R.layout.activity_return_kyc_landing_page
    }

    override fun initViewBinding(binding: ActivityReturnKycLandingPageBinding) {
        binding.backTitle.setBackClickListener {
            // The business line is passed as null when the flow has no data.
            KycAnalytics.trackLeaveClick(localClassName, flowEngine.getData()?.businessLine)
            finish()
        }
        binding.clAdditionalVerification.clickWithDebounce {
            // The flow advances first and the click is logged afterwards.
            flowEngine.navigate()
            trackAdditionalVerificationClick()
        }
    }

    private fun trackAdditionalVerificationClick() {
        AnalyticsTracker.logAction(ActionOuterClass.Action.AdditionalVerificationClick)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the relaunching intent so the flow engine sees the page it names.
        setIntent(intent)
    }
}
