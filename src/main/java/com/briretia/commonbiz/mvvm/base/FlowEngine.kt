package com.briretia.commonbiz.mvvm.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.briretia.commonbiz.network.ChallengeResponse
import com.briretia.commonbiz.network.ChallengeStep
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import java.util.UUID

/**
 * Runs one security verification: its steps' pages open one after the other, each answering the
 * backend with the current stage token. The screen that started it gets the outcome as an activity
 * result (request code [PROCESS_REQUEST_CODE]): RESULT_OK with [extras] once every step has passed,
 * RESULT_CANCELED when the user leaves or a step fails; a starter that is not a screen gets the same
 * through [onResult].
 */
class FlowEngine private constructor(
    private val challenge: ChallengeResponse,
    private val steps: MutableList<ChallengeStep>,
    private val extras: Bundle,
    private val onResult: ((passed: Boolean, extras: Bundle) -> Unit)?,
) {
    private val id = UUID.randomUUID().toString()
    private var index = 0

    fun extras(): Bundle = extras

    fun currentStep(): Step? = steps.getOrNull(index)?.let { Step(it) }

    fun challengeType(): String? = steps.getOrNull(index)?.type

    /** The latest stage token: the one the last passed step answered with, else the first. */
    fun getStageToken(): String? = extras.getString(KEY_TOKEN) ?: challenge.token

    fun getUserId(): String? = challenge.userId

    fun getPhoneNumber(): String? = challenge.phoneNumber

    fun getEncryptionMobileNumber(): String? = challenge.encryptionMobileNumber

    fun getVerificationChannel(): String? = challengeType()

    fun isAbleSwitchToSmsOtp(): Boolean = steps.getOrNull(index)?.alternativeName != null

    /** Where Back from a step leads: the verification ends, so back to the screen that started it. */
    fun getBackTarget(): String? = null

    /** The current step has passed: the next step's page opens, or the verification ends passed. */
    fun next() {
        val page = ActivityUtils.getTopActivity() ?: return
        index++
        val step = steps.getOrNull(index)
        if (step == null) {
            finish(page, Activity.RESULT_OK)
        } else {
            open(page, step, Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            page.finish()
        }
    }

    /** The user takes the current step's alternative instead (such as an OTP for a passcode). */
    fun switchToAlternative() {
        val page = ActivityUtils.getTopActivity() ?: return
        val alternative = steps.getOrNull(index)?.alternativeName ?: return
        steps[index] = ChallengeStep(alternative)
        open(page, steps[index], Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        page.finish()
    }

    /** The user left the verification. */
    fun exitFlow() {
        ActivityUtils.getTopActivity()?.let { finish(it, Activity.RESULT_CANCELED) }
    }

    /** The verification failed for good; [message] says why. */
    fun fail(message: String? = null) {
        extras.putString(KEY_MESSAGE, message)
        exitFlow()
    }

    /** Back from a step: to [target] when there is one, else the verification ends. */
    fun goBack(activity: Activity, target: String?) {
        if (target == null) finish(activity, Activity.RESULT_CANCELED) else ARouter.getInstance().build(target).navigation(activity)
    }

    /** The backend's explanation of a refused answer, such as the attempts left. */
    fun showErrorMessage(activity: Activity, extra: Any?) {
        val message = (extra as? Map<*, *>)?.get("message") as? String ?: return
        ToastUtils.showToast(message, ToastType.FAIL)
    }

    /** A step's page was opened again with [intent]: it keeps following this verification. */
    fun handleNewIntent(intent: Intent) {
        intent.putExtra(KEY_FLOW_ID, id)
    }

    private fun open(from: Activity, step: ChallengeStep, flags: Int = 0) {
        val route = ROUTES[step.type] ?: run {
            if (flags == 0) {
                ENGINES.remove(id)
                onResult?.invoke(false, extras)
            } else {
                finish(from, Activity.RESULT_CANCELED)
            }
            return
        }
        val postcard = ARouter.getInstance().build(route).withString(KEY_FLOW_ID, id).withFlags(flags)
        if (flags == 0) postcard.navigation(from, PROCESS_REQUEST_CODE) else postcard.navigation(from)
    }

    private fun finish(page: Activity, resultCode: Int) {
        ENGINES.remove(id)
        page.setResult(resultCode, Intent().putExtras(extras))
        page.finish()
        onResult?.invoke(resultCode == Activity.RESULT_OK, extras)
    }

    /**
     * A step as its page sees it; [extraBundle] holds the step's alternative under "alternativeName".
     * An OTP step's [channels] and [powLevel] are as the backend sent them.
     */
    class Step(step: ChallengeStep) {
        val type: String = step.type
        val extraBundle: Bundle = bundleOf("alternativeName" to step.alternativeName)
        val channels: ArrayList<Map<String, Any>> = ArrayList(step.channels.orEmpty())
        val powLevel: Int? = step.powLevel
    }

    companion object {
        const val KEY_FLOW_ID = "flow_id"
        const val KEY_TOKEN = "token"
        const val KEY_MESSAGE = "message"

        private val ENGINES = HashMap<String, FlowEngine>()

        /** The page of each step, by the node code the backend names it with. */
        private val ROUTES = mapOf(
            "OTP" to "/path/ChallengeOTPActivity",
            "IC_NUMBER" to "/path/ChallengeIdentityActivity",
            "IVS_DOB" to "/path/ChallengeIdentityActivity",
            "IVS_IC_DOB" to "/path/ChallengeIdentityActivity",
            "IVS_PAYMENT_PASSWORD_BOTTOM_SHEET" to "/path/ChallengePasscodeActivity",
            "IVS_SECURE_PASSCODE" to "/path/passcodeActivity",
            "IVS_CAPTCHA_SM" to "/path/ChallengeCaptchaActivity",
            "IVS_CAPTCHA_CF" to "/path/ChallengeCaptchaCfActivity",
            "IVS_FACE_RECOGNITION" to "/liveness/ChallengeLivenessActivity",
        )

        /**
         * Starts [challenge] from [host]: its first step's page opens for a result. [extras] go to
         * every step, and come back with what the steps add.
         */
        fun start(
            host: Activity,
            challenge: ChallengeResponse,
            extras: Bundle,
            onResult: ((passed: Boolean, extras: Bundle) -> Unit)? = null,
        ) {
            val steps = challenge.challenges.orEmpty().toMutableList()
            val first = steps.firstOrNull() ?: return
            val engine = FlowEngine(challenge, steps, extras, onResult)
            challenge.token?.let { extras.putString(KEY_TOKEN, it) }
            ENGINES[engine.id] = engine
            engine.open(host, first)
        }

        /** Whether the verification [flowId] is still running. */
        fun isRunning(flowId: String): Boolean = ENGINES.containsKey(flowId)

        /** The verification the page [activity] is a step of. */
        fun of(activity: Activity): FlowEngine =
            checkNotNull(ENGINES[activity.intent.getStringExtra(KEY_FLOW_ID)]) { "${activity.javaClass.simpleName} is not a step of a running verification" }
    }
}
