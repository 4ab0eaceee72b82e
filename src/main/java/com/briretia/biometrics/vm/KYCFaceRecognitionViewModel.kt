/*
 * Runs the liveness step of a KYC application flow. handleInitAction takes the flow resource from
 * the init action, looks up this page's module and sets the step header and tip layout. When
 * liveness finishes, it tracks a submit click and submits the application with the liveness id
 * through ProcessCreditApplicationRepo on the IO dispatcher. Successes and AtomeHttpException
 * errors go to KycSubmissionResponseHandler with the original flow, while other errors switch the
 * screen to a retry state. handleInitAction must run first, because the URL, the credit
 * application id and the submission all read the flow fields it fills.
 */
package com.briretia.biometrics.vm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.biometrics.ContentTip
import com.briretia.biometrics.ErrorMessage
import com.briretia.biometrics.FaceRecognitionAction.ViewAction
import com.briretia.biometrics.LivenessServiceImpl
import com.briretia.biometrics.LivenessStep
import com.briretia.biometrics.ViewEvent
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.core.analytics.Analytics
import com.briretia.core.bridge.AtomeBridge
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.network.vo.resourceFlow
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.moudle.kyc.KycModuleMapper
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import i3.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass

class KYCFaceRecognitionViewModel(
    livenessRepo: LivenessRepo,
    livenessServiceImpl: LivenessServiceImpl,
    private val savedStateHandle: SavedStateHandle,
    private val processCreditApplicationRepo: ProcessCreditApplicationRepo,
    private val kycSubmissionResponseHandler: KycSubmissionResponseHandler
) : FaceRecognitionViewModel(livenessServiceImpl, livenessRepo) {
    /**
     * Set only by handleInitAction; success and AtomeHttpException results are passed to the
     * handler only while this is non-null.
     */
    private var flowResource: Resource<FlowData>? = null
    private var flowData: FlowData? = null
    /**
     * Module config for the current page, found by the saved page id; null when the map has no
     * entry for that id.
     */
    private var flowPageData: FlowPageData? = null
    override fun getTitle(): String = ResourceUtils.getString(R.string.string_liveness_facial_verification)

    override fun getCreditApplicationId(): String? = flowData?.creditApplicationFlow?.creditApplicationId

    override fun getProductType(): String = "KYC"
    override fun getFacialVerificationUrl(): String =
        buildString {
            append("https://")
            append(AtomeBridge.instance.environment.host)
            append("/facial-verification?businessLine=${flowData?.businessLine}")
            // The scenario parameter is appended only when it is neither null nor empty.
            if (!flowData?.extra?.scenario.isNullOrEmpty()) {
                append("&scenario=${flowData?.extra?.scenario}")
            }
        }

    override fun getEventType(): String = "KYC_LIVENESS_CHECKING"

    /**
     * Back shows only for flows with more than one step, and progress pairs the resource index
     * with 1f. A page title from the module replaces the default title when present.
     */
    override fun handleInitAction(action: ViewAction) {
        flowResource = action.resource
        flowData = action.resource.data
        flowPageData = flowData?.pageToModuleMap?.get(getPageId())
        // A missing page, module or flag counts as false, so the top layout shows and the tip
        // stays hidden.
        val showLandingPage = flowPageData?.module?.showLandingPage == true
        updateState {
            copy(
                step = LivenessStep(
                    showBack = action.resource.count > 1,
                    stepCount = action.resource.count,
                    progress = action.resource.index to 1f,
                    title = flowPageData?.module?.pageTitle ?: ResourceUtils.getString(R.string.string_liveness_facial_verification)
                ),
                showTip = showLandingPage,
                showTopLayout = !showLandingPage,
                showRetry = false,
                showLoading = false,
                enableStart = true
            )
        }
    }

    /**
     * modulesToSubmit is null when no page module was found; otherwise it is the module as mapped
     * by KycModuleMapper.
     */
    override fun onLivenessCompleted(livenessId: String) {
        trackSubmitClick()
        submit(
            ApplicationInfo(
                creditApplicationId = flowData?.creditApplicationFlow?.creditApplicationId,
                livenessId = livenessId,
                modulesToSubmit = flowPageData?.module?.let { KycModuleMapper.toSubmitModules(it) },
            )
        )
    }

    /**
     * finalSubmit holds the string form of isFinal(), or the text null when no flow resource is
     * set.
     */
    private fun trackSubmitClick() =
        Analytics.track(
            action = ActionOuterClass.Action.SubmitClick,
            extra = mapOf("finalSubmit" to flowResource?.isFinal().toString()),
            immediate = true,
        )

    /**
     * collect() at the end runs the chain; both outcome branches first send Loading(false) to undo
     * the Loading(true) sent from onStart.
     */
    private fun submit(info: ApplicationInfo) {
        viewModelScope.launch(Dispatchers.IO) {
            processCreditApplicationRepo
                .submitApplication(info, businessLine = flowData?.businessLine)
                .resourceFlow()
                .onStart {
                    sendEvent(ViewEvent.Loading(true))
                }
                .onSuccess { resource, data, _ ->
                    sendEvent(ViewEvent.Loading(false))
                    // The handler gets the response, the flow it came from and the submitted
                    // module, plus an onEnd callback that sends Exit.
                    flowResource?.let {
                        kycSubmissionResponseHandler.handleResult(
                            resource = resource,
                            data = data,
                            originalFlow = it,
                            submittedModule = flowPageData,
                            onEnd = { sendEvent(ViewEvent.Exit()) }
                        )
                    }
                }.onError { err, code, msg, errorEntity ->
                    sendEvent(ViewEvent.Loading(false))
                    val isAtomeErr = err is AtomeHttpException
                    // Non-Atome failures show retry with the default tip, the message (empty when
                    // null) in an error-coloured outline, send Dismiss and stop here.
                    if (!isAtomeErr) {
                        updateState {
                            copy(
                                showRetry = true,
                                showLoading = false,
                                tip = ContentTip(true, ResourceUtils.getString(R.string.string_liveness_content_default_tip)),
                                error = ErrorMessage(true, msg ?: ""),
                                outLine = true,
                                lineColor = ResourceUtils.getColor(R.color.text_error)
                            )
                        }
                        sendEvent(ViewEvent.Dismiss)
                        return@onError
                    }
                    // isAtomeErr is always true at this point, since every other error returned
                    // above.
                    flowResource?.let {
                        kycSubmissionResponseHandler.handleError(
                            originalFlow = it,
                            submittedModule = flowPageData,
                            isAtomeErr = isAtomeErr,
                            errorCode = code,
                            errMsg = msg,
                            errorEntity = errorEntity
                        )
                    }
                }.collect()
        }
    }

    /**
     * Returns an empty id when the key is missing from saved state.
     */
    private fun getPageId() = savedStateHandle.get<String>("flow_engine_page_id") ?: ""
}
