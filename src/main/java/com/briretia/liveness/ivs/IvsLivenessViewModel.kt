/*
 * Verifies a completed liveness check against the IVS face endpoint and turns the outcome into
 * page effects and events. On submit, the base handling runs first, then the liveness id and biz
 * token are sent on the IO dispatcher. The running state shows loading. Success passes on a token
 * effect. Errors post a failure action and pick effects by error code. An optional alternative
 * text is read once from saved state. It decides whether submit stays enabled after certain errors
 * and is returned to the base page along with an icon and bottom text resource.
 */
package com.briretia.liveness.ivs

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.biometrics.R
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.commonbiz.network.VerifyFaceReq
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ResourceUtils
import com.briretia.liveness.LivenessEffect
import com.briretia.liveness.LivenessStateMachine
import com.briretia.liveness.vm.BaseLivenessPageViewModel
import com.briretia.paylater.moudle.kyc.liveness.LivenessProcessor
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass

class IvsLivenessViewModel(
    livenessStateMachine: LivenessStateMachine,
    livenessService: LivenessProcessor,
    private val livenessRepo: LivenessRepo,
    savedStateHandle: SavedStateHandle
) :BaseLivenessPageViewModel(livenessStateMachine, livenessService, livenessRepo, savedStateHandle){

    /**
     * A missing argument becomes the empty string, which reads as "no alternative" in the error
     * branch below.
     */
    private val alternativeText: String = savedStateHandle.get<String>("arg_ivs_alternative_text") ?: ""

    /**
     * The chain only runs when the trailing collect() consumes it, so the loading, success and
     * error handlers all depend on that final call.
     */
    override fun submitFaceRecognitionResult(livenessId: String) {
        super.submitFaceRecognitionResult(livenessId)
        viewModelScope.launch(Dispatchers.IO) {
            // A null bizToken is sent as an empty string rather than skipping the request.
            livenessRepo.verifyFaceRecognitionForIVS(VerifyFaceReq(livenessId, uiState.bizToken ?: ""))
                .asFlowResource()
                .onSuccess {
                    val livenessEffect = arrayListOf<LivenessEffect>()
                    // The response body may be null, in which case the token effect carries a null
                    // token.
                    livenessEffect.add(LivenessEffect.Token(token = it?.token))
                    dispatchResults(livenessEffect, listOf(CommonEvent.ShowLoading(false)))
                }
                .onErrorWithExtra { _, code, message, data ->
                    var status = ActionOuterClass.Action.IVSVerifyResult
                    var value = mapOf<String, Any?>("livenessId" to livenessId)
                    var errorStatus = ActionCallback(EventOuterClass.StatusMessage.Status.Failure, message, code)
                    val event = listOf(
                        CommonEvent.PostEvent(status, status = errorStatus, extraMap = value),
                        CommonEvent.ShowLoading(false),
                    )
                    // For example, "TOKEN_EXPIRED" yields only a message effect with an OK button.
                    // "FACE_RECOGNITION_INCORRECT" yields an Extra effect, then Close. Any other
                    // code, including null, yields only Close.
                    when (code){
                        "TOKEN_EXPIRED", "IMPROPER_OPERATION" -> {
                            dispatchWithMessage(
                                message, arrayListOf<LivenessEffect>().apply {
                                    // A null message is shown as empty text.
                                    add(LivenessEffect.Message(content = message?:"", ResourceUtils.getString(com.briretia.commonbiz.R.string.ok)))
                                }, event
                            )
                        }
                        "IVS_ACCOUNT_BLOCK", "FACE_RECOGNITION_INCORRECT" -> {
                            // Submit stays enabled only if an alternative text was supplied;
                            // otherwise it is disabled before the page closes.
                            if (alternativeText.isNotEmpty()){
                                setSubmitEnabled(true)
                            } else {
                                setSubmitEnabled(false)
                            }
                            dispatchWithMessage(
                                message,
                                arrayListOf<LivenessEffect>().apply {
                                    // The error payload is added before Close, so it precedes the
                                    // close effect in the dispatched list.
                                    add(LivenessEffect.Extra(extra = data))
                                    add(LivenessEffect.Close)
                                }, event
                            )
                        }
                        else -> dispatchWithMessage(
                            message, arrayListOf<LivenessEffect>().apply {
                                add(LivenessEffect.Close)
                            }, event
                        )
                    }

                }
                .onRunning {
                    // Every error branch and the success path include ShowLoading(false), which
                    // clears this indicator.
                    sendEvent(CommonEvent.ShowLoading(true))
                }
                .collect()
        }
    }

    override fun getAlternativeText(): String {
        return alternativeText
    }

    override fun getTipIconRes(): Int {
        return R.drawable.ic_kyc_tip_icon
    }

    override fun getBottomTextRes(): Int {
        return R.string.verify_nric_bottom
    }
}
