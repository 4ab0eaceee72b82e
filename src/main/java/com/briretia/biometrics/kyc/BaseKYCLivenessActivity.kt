package com.briretia.biometrics.kyc

import ai.advance.liveness.lib.GuardianLivenessDetectionSDK
import com.briretia.biometrics.LivenessDetection
import com.briretia.biometrics.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.showToast
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.task.FlowData
import android.os.Bundle
import databinding.ActivityKycBinding
import databinding.LayoutLivenessContentBinding
import databinding.LayoutLivenessGuideBinding
import flowengine.FlowEngine

/**
 * The page of the KYC flow's liveness step: the guide's start button checks the device
 * ([onDeviceCheckPassed]); [setLivenessView] runs the detection in the content area, whose result
 * the page uploads ([onImageSequence]) and then submits with the application
 * ([onLivenessIdReady]); an accepted submit opens the flow's next step ([startNextProcess]), or
 * closes the page after the last one. A failed detection offers a new one.
 */
abstract class BaseKYCLivenessActivity : BaseBindingActivity<ActivityKycBinding>() {

    private val detection by lazy { LivenessDetection(this) }

    private val flowEngine by lazy {
        FlowEngine<FlowData>(this, intent.getStringExtra(FlowEngine.KEY_FLOW_ID) ?: "", KycPageNavigator(), KycPreStorage())
    }

    abstract val kycViewModel: KycViewModel

    /** Runs when the user leaves the step. */
    open val leaveCallback: (() -> Unit)? = null

    val livenessId: String? get() = detection.livenessId

    val imageSequence: List<Map<Any, Any>>? get() = detection.imageSequence

    override fun getLayoutId(): Int = R.layout.activity_kyc

    /** The page is a step of the flow named by its launching intent; without that flow it closes. */
    override fun validateArguments(savedInstanceState: Bundle?): Boolean = flowEngine.getCurrentPage() == null

    override fun initData() {
        kycViewModel.attach(flowEngine)
    }

    abstract fun onImageSequence(livenessId: String, imageSequence: List<Map<Any, Any>>)

    abstract fun onDeviceCheckPassed()

    abstract fun onLivenessIdReady(livenessId: String?)

    /** The guide's start button goes on only on a device that can run the detection. */
    fun initGuideView(guide: LayoutLivenessGuideBinding) {
        guide.btnStart.clickWithDebounce {
            if (GuardianLivenessDetectionSDK.isDeviceSupportLiveness()) {
                onDeviceCheckPassed()
            } else {
                ResourceUtils.getString(R.string.liveness_device_not_supported).showToast(ToastType.FAIL)
            }
        }
    }

    /** The detection area is square, as wide as the screen. */
    fun adjustContentLayout(content: LayoutLivenessContentBinding) {
        content.flLivenessContainer.layoutParams.height = resources.displayMetrics.widthPixels
    }

    /** Starts a detection in the content area. */
    fun setLivenessView() {
        detection.start(binding.includeLivenessContent.flLivenessContainer, ::onImageSequence) {
            showDetectFailure(ResourceUtils.getString(R.string.liveness_detect_failed), it, defaultRetryAction())
        }
    }

    fun showDetectFailure(title: String?, hint: String? = null, onRetry: () -> Unit) {
        detection.showFailure(title, hint, onRetry)
    }

    /** A new detection. */
    fun defaultRetryAction(): () -> Unit = { setLivenessView() }

    /** Back: the step is left (false: the page closes). */
    fun handleGoBack(): Boolean {
        leaveCallback?.invoke()
        return false
    }

    /** The flow this page is a step of. */
    fun currentProcessInfo(): FlowEngine<FlowData> = flowEngine

    /** Opens the step after this one; after the flow's last step the page closes. */
    fun startNextProcess(processInfo: FlowEngine<FlowData>) {
        if (!KYCFlowManager.nextPage(processInfo, this)) finish()
    }

    override fun onDestroy() {
        detection.release()
        super.onDestroy()
    }
}
