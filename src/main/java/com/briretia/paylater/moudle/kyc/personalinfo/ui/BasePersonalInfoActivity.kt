package com.briretia.paylater.moudle.kyc.personalinfo.ui

import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.core.bridge.BridgeManager
import com.briretia.paylater.moudle.kyc.personalinfo.DefaultFormItemFactory
import com.briretia.paylater.moudle.kyc.personalinfo.FormItemFactory
import com.briretia.paylater.moudle.kyc.task.FlowData
import databinding.ActivityPersonalInfoBinding
import flowengine.FlowEngine
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * A KYC flow step shown as a native form: the step's module (found by the page's flow extras)
 * names the fields; a valid form is submitted and the flow goes on to its next page, a refused one
 * shows the backend's message.
 */
abstract class BasePersonalInfoActivity : PersonalInfoFormActivity<ActivityPersonalInfoBinding>() {
    protected val flowEngine: FlowEngine<FlowData> by lazy {
        FlowEngine(this, intent.getStringExtra(FlowEngine.KEY_FLOW_ID) ?: "", KycPageNavigator(), KycPreStorage())
    }

    private val submissionHandler = KycSubmissionResponseHandler()

    fun getCreditModule(): CreditApplicationModule? = viewModel.module

    override fun initData() {
        viewModel.attach(flowEngine)
        val userInfo = viewModel.getBuryPoint()?.userInfo
        formItemFactory = BridgeManager.getInstance().appBridge().createFormItemFactory(this, userInfo) as? FormItemFactory
            ?: DefaultFormItemFactory(this, userInfo)
        formItemFactory?.setItems(getCreditModule()?.fields)
    }

    /** Pops a form level (a page of the form shown over it); false when there was none. */
    fun tryPopForm(): Boolean = supportFragmentManager.popBackStackImmediate()

    override fun submitResult() {
        if (!validateForm()) return
        LoadingUtils.showLoading(this)
        lifecycleScope.launch {
            viewModel.submit(formFields())
                .onSuccess {
                    LoadingUtils.hideLoading()
                    val pageData = flowEngine.getData()?.pageToModuleMap?.get(flowEngine.getCurrentPage()?.pageId)
                    submissionHandler.handleSubmitSuccess(null, null, flowEngine, pageData, true) {
                        KYCFlowManager.nextPage(flowEngine, this@BasePersonalInfoActivity)
                    }
                }
                .onError { _, code, message ->
                    LoadingUtils.hideLoading()
                    val pageData = flowEngine.getData()?.pageToModuleMap?.get(flowEngine.getCurrentPage()?.pageId)
                    submissionHandler.handleSubmitError(flowEngine, pageData, true, code, message, null)
                }
                .collect()
        }
    }
}
