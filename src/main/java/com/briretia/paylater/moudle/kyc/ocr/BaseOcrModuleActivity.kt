package com.briretia.paylater.moudle.kyc.ocr

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import flowengine.FlowEngine

/**
 * A KYC flow step hosted as one activity whose pages are fragments (the OCR step): the flow step
 * it stands on is read into the step's [KycViewModel]; a submitted step goes on to the flow's next
 * page ([nextProcess]); leaving before that runs the screen's leave callback.
 */
abstract class BaseOcrModuleActivity<B : ViewDataBinding> : BaseBindingActivity<B>() {
    protected val flowEngine: FlowEngine<FlowData> by lazy {
        FlowEngine(this, intent.getStringExtra(FlowEngine.KEY_FLOW_ID) ?: "", KycPageNavigator(), KycPreStorage())
    }

    private val submissionHandler = KycSubmissionResponseHandler()

    private var completed = false

    abstract fun getViewModel(): KycViewModel

    abstract fun getAnalyticsPage(): PageInfo

    /** Runs when the user leaves the step before it is submitted. */
    abstract fun getLeaveCallback(): () -> Unit

    /** The step's review page is the flow node's web page, unless the opener named another. */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!intent.hasExtra("arguments")) {
            flowEngine.getCurrentPage()?.webUrl?.let { intent.putExtra("arguments", AbstractWebFragment.Companion.Arguments(it)) }
        }
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        getViewModel().arguments = intent.extras
        getViewModel().attach(flowEngine)
    }

    /** Lays the page out under a transparent status bar. */
    protected fun setTransparentStatusBar(transparent: Boolean) {
        if (!transparent) return
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /** Pops a page shown over the current one; false when there was none. */
    fun handleBack(): Boolean = supportFragmentManager.popBackStackImmediate()

    /** The flow's data of this step's page. */
    fun getProcessData(): FlowPageData? =
        flowEngine.getData()?.pageToModuleMap?.get(flowEngine.getCurrentPage()?.pageId)

    /** The step was submitted: the flow opens its next page (or ends) and this page closes. */
    fun nextProcess(processData: FlowPageData?) {
        completed = true
        submissionHandler.handleSubmitSuccess(null, null, flowEngine, processData, true) {
            KYCFlowManager.nextPage(flowEngine, this)
        }
        finish()
    }

    override fun onDestroy() {
        if (isFinishing && !completed) getLeaveCallback().invoke()
        super.onDestroy()
    }
}
