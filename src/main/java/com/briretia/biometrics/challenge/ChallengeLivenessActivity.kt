/*
 * Runs a liveness challenge screen. Setup starts the challenge in a view model and observes one UI
 * state, then reacts to whichever results that state carries. A "SUCCESS" status swaps the guide
 * view for the liveness content; other statuses show a popup or a failure toast. Captured frames
 * go out through uploadLivenessData, and a confirmed upload forwards the liveness id. A returned
 * token is stored in params before the flow completes, and errors are routed by code to a retry
 * prompt, a blocking popup or a toast.
 */
package com.briretia.biometrics.challenge

import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.biometrics.R
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.core.analytics.AnalyticsPage
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.CommonPopup
import com.briretia.core.view.showCommonPopup
import databinding.ChallengeLivenessBinding
import proto.Page

@Route(path = "/liveness/ChallengeLivenessActivity")
class ChallengeLivenessActivity : BaseChallengeLivenessActivity() {

    /**
     * Read lazily from params, giving an empty string when no "token" entry exists; initData
     * copies it into the intent as "stageToken".
     */
    private val token: String by lazy { params.getString("token", "") }

    private val viewModel: ChallengeViewModel by viewModels()

    /**
     * One state may carry several results, and each is checked on its own in the order status,
     * error, token, upload, so a single update can trigger more than one reaction.
     */
    private fun handleUiState(it: ChallengeViewModel.ChallengeUiState) {
        if (it.isLoading) {
            LoadingUtils.showLoading(this)
        } else {
            LoadingUtils.hideLoading(this)
        }
        it.statusResult?.data?.let { data ->
            if (data == "SUCCESS") {
                binding.includeLivenessGuide.root.visibility = View.GONE
                binding.includeLivenessContent.root.visibility = View.VISIBLE
                setLivenessView()
            } else if (data == "LICENSE_EXPIRE") {
                val serviceUnavailable =
                    ResourceUtils.getString(R.string.general_service_unavailable)
                showCommonPopup(
                    serviceUnavailable, ResourceUtils.getString(R.string.liveness_device_time_reminder)
                )
            } else {
                ToastUtils.showToast(
                    getString(R.string.string_liveness_verifying_failed),
                    ToastType.FAIL
                )
            }
        }
        it.errorResult?.let { error ->
            if (!error.isSuccess) {
                error.error?.let { err ->
                    LoadingUtils.hideLoading(this)
                    // This fallback text is only used by the popup and toast branches.
                    val errMsg = err.third ?: "Unknown Http request error"
                    when (err.second) {
                        "FACE_RECOGNITION_INCORRECT" -> {
                            // Passes the raw third field, not errMsg, so the callee can receive
                            // null here.
                            onFaceDataFailed(err.third, retryClickAction = retryClickAction)
                        }
                        "IVS_ACCOUNT_BLOCK", "IMPROPER_OPERATION" -> {
                            // The popup cannot be dismissed by tapping outside it; the user must
                            // confirm, which clears the loading state.
                            CommonPopup.Builder(this)
                                .setContent(errMsg)
                                .setConfirmText(ResourceUtils.getString(com.briretia.commonbiz.R.string.ok))
                                .setCancelable(false)
                                .setShowIcon(false)
                                .setOnConfirmListener {
                                    setLoading(false)
                                }
                                .show(this)
                        }
                        else -> {
                            ToastUtils.showToast(errMsg, ToastType.FAIL)
                        }
                    }
                }
            }
        }

        it.tokenResult?.let { result ->
            LoadingUtils.hideLoading(this)
            ToastUtils.showToast(
                ResourceUtils.getString(R.string.identity_verified),
                ToastType.SUC
            )
            // Overwrites the stored token with the returned one before completing, so the next
            // step sees the new value.
            params.putString("token", result.data)
            completeProcess(true)
        }

        it.uploadResult?.let { result ->
            if (result.data != true) {
                val hint = ResourceUtils.getString(R.string.general_liveness_check_network_and_try_again)
                showDetectFailure(ResourceUtils.getString(R.string.liveness_failed_upload), hint) {
                    // The retry resends the current livenessId and imageSequence, using an empty
                    // string or an empty list when either is null.
                    uploadLivenessData(livenessId ?: "", imageSequence ?: emptyList())
                }
            } else {
                // After a confirmed upload, the liveness id goes to the view model through
                // retryUpload.
                retryUpload(livenessId)
            }
        }
    }

    override fun uploadLivenessData(
        livenessId: String,
        imageSequence: List<Map<Any, Any>>
    ) {
        // Every upload request uses the fixed second field "IVS".
        viewModel.uploadLiveness(
            LivenessDataUploadReq(
                livenessId,
                "IVS",
                imageSequence
            )
        )
    }

    override fun initData() {
        super.initData()
        // The token is placed on the intent before the challenge starts.
        intent.putExtra("stageToken", token)
        viewModel.startChallenge()
        // State changes are observed only while this activity's lifecycle is active.
        viewModel.uiState.observe(this, Observer(this::handleUiState))
    }

    override fun resetLiveness() {
        // Clearing the view model state stops results already handled from being replayed.
        viewModel.resetState()
    }

    override fun pageInfo(): AnalyticsPage {
        return AnalyticsPage(Page.PageName.IVSFacialVerification)
    }

    override fun initViewBinding(binding: ChallengeLivenessBinding) {
        // The base setup runs first. This screen then sets the toolbar title, hides its progress
        // indicator and fills the KYC tip.
        super.initViewBinding(binding)
        this.binding.toolBar.setTitle(ResourceUtils.getString(R.string.string_liveness_facial_verification))
        this.binding.toolBar.setProgressVisible(false)
        binding.layoutKycTip.ivTip.setImageResource(R.drawable.ic_kyc_tip_icon)
        binding.layoutKycTip.tvTip.text = ResourceUtils.getString(R.string.verify_nric_bottom)
    }

    override fun retryUpload(livenessId: String?) {
        viewModel.sendLivenessId(livenessId)
    }
}
