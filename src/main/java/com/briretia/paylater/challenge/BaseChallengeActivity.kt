package com.briretia.paylater.challenge

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.mvvm.base.FlowEngine

/** A page of a security verification: one step, answered through its [flowEngine]. */
abstract class BaseChallengeActivity<B : ViewDataBinding> : BaseBindingActivity<B>() {
    fun flowEngine(): FlowEngine = FlowEngine.of(this)

    /** What the verification carries from step to step (the stage token, the scenario). */
    fun dataBundle(): Bundle = flowEngine().extras()

    fun challengeType(): String? = flowEngine().challengeType()

    /** Whether the step offers another way to verify. */
    fun canSwitchMethod(): Boolean = flowEngine().isAbleSwitchToSmsOtp()

    /** The step is done: passed moves the verification on, failed ends it. */
    fun completeProcess(passed: Boolean) = if (passed) flowEngine().next() else flowEngine().fail()

    /** Ends the verification as failed from this page. */
    fun finish(passed: Boolean) = completeProcess(passed)

    /** Takes the step's other way to verify. */
    fun goBack() = flowEngine().switchToAlternative()
}
