package com.briretia.biometrics.challenge

import android.os.Bundle
import android.view.View
import com.briretia.biometrics.LivenessDetection
import com.briretia.biometrics.R
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.challenge.BaseChallengeActivity
import databinding.ChallengeLivenessBinding

/**
 * The page of a security verification's face step: the guide shows while the licence is fetched;
 * [setLivenessView] runs the detection in the content area, whose result the page uploads
 * ([uploadLivenessData]) and, once uploaded, has checked ([retryUpload]). A failed detection or a
 * face that does not match offers a new detection.
 */
abstract class BaseChallengeLivenessActivity : BaseChallengeActivity<ChallengeLivenessBinding>() {

    private val detection by lazy { LivenessDetection(this) }

    /** What the verification carries from step to step (the stage token). */
    val params: Bundle get() = dataBundle()

    val livenessId: String? get() = detection.livenessId

    val imageSequence: List<Map<Any, Any>>? get() = detection.imageSequence

    /** A new detection, after a failed one or a face that did not match. */
    val retryClickAction: () -> Unit = {
        resetLiveness()
        setLivenessView()
    }

    override fun getLayoutId(): Int = R.layout.challenge_liveness

    abstract fun uploadLivenessData(livenessId: String, imageSequence: List<Map<Any, Any>>)

    abstract fun resetLiveness()

    abstract fun retryUpload(livenessId: String?)

    override fun initViewBinding(binding: ChallengeLivenessBinding) {
        binding.toolBar.setBackClickListener { flowEngine().exitFlow() }
        binding.includeLivenessContent.root.visibility = View.GONE
    }

    /** Starts a detection in the content area. */
    fun setLivenessView() {
        detection.start(binding.includeLivenessContent.flLivenessContainer, ::uploadLivenessData) {
            showDetectFailure(ResourceUtils.getString(R.string.liveness_detect_failed), it, retryClickAction)
        }
    }

    fun showDetectFailure(title: String?, hint: String?, onRetry: () -> Unit) {
        setLoading(false)
        detection.showFailure(title, hint, onRetry)
    }

    /** The face did not match: [message] says so, with the attempts left. */
    fun onFaceDataFailed(message: String?, retryClickAction: () -> Unit) {
        showDetectFailure(ResourceUtils.getString(R.string.liveness_detect_failed), message, retryClickAction)
    }

    fun setLoading(loading: Boolean) {
        if (loading) LoadingUtils.showLoading(this) else LoadingUtils.hideLoading(this)
    }

    override fun onDestroy() {
        detection.release()
        super.onDestroy()
    }
}
