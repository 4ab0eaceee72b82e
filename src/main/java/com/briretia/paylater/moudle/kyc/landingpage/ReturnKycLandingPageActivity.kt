package com.briretia.paylater.moudle.kyc.landingpage

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.setOnClick
import com.briretia.paylater.moudle.kyc.BaseKycViewModel
import com.briretia.paylater.moudle.kyc.KycBuryPointTracker
import databinding.ActivityReturnKycLandingPageBinding
import javax.inject.Inject
import proto.ActionOuterClass
import proto.Page

@Route(path = "/path/ReturnKycLandingPageActivity")
class ReturnKycLandingPageActivity : BaseBindingFragment<ActivityReturnKycLandingPageBinding>() {

    @Inject
    lateinit var flowEngine: FlowEngine

    private val viewModel: BaseKycViewModel by viewModels()

    override fun getPageInfo(): AnalyticsLocation = AnalyticsLocation(
        Page.PageName.ReturnKYCLandingPage,
        null
    )

    override fun beforeInflate(savedInstanceState: Bundle?): Boolean {
        // Draw behind a transparent status bar with dark status bar icons
        val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.systemUiVisibility = uiOptions
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        // Sets up the flow from the launching intent before the layout is inflated. The first
        // callback closes this screen; the second does nothing here.
        flowEngine.initFlow(intent, { finish() }, {})
        return false
    }

    override fun bindViewModel() {
        flowEngine.attachViewModel(viewModel)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_return_kyc_landing_page
    }

    override fun initViewBinding(binding: ActivityReturnKycLandingPageBinding) {
        mBinding.backTitle.setBackClickListener {
            // The business line is passed as null when no user info is available.
            KycBuryPointTracker.trackBackClick(localClassName, viewModel.getUserInfoForBuryPoint()?.businessLine)
            finish()
        }
        mBinding.clAdditionalVerification.setOnClick {
            // The flow advances first and the click is logged afterwards.
            flowEngine.next()
            trackAdditionalVerificationClick()
        }
    }

    private fun trackAdditionalVerificationClick() {
        AnalyticsTracker.logAction(ActionOuterClass.Action.AdditionalVerificationClick)
    }

    override fun onBackPressed() {
        // The default back behaviour runs only when handleBack returns true; otherwise the press
        // stops here.
        if (flowEngine.handleBack(this)) {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        flowEngine.onStart(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Forwards a relaunch of this screen so the flow engine sees the new intent.
        flowEngine.onNewIntent(intent)
    }
}
