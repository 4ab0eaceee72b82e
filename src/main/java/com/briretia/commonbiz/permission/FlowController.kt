/*
 * Runs one permission request at a time through an ordered list of steps that a subclass supplies.
 * start stores the request id, the option and the initialized steps in flowData, then posts
 * advance to the main thread. Each advance resumes after the last step that reports isFinal and
 * runs the next step that is met and not final. When no such step remains, or that final step is
 * Blocked, doFinal emits a Result and clears flowData. flowData is also saved in the activity's
 * saved-state registry and rebuilt on restore, so a recreated activity continues the same request.
 */
package com.briretia.commonbiz.permission

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.permission.flow.step.RequestStep
import com.briretia.commonbiz.permission.flow.step.StepStatus
import com.briretia.paylater.deeplink.toSerializableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

abstract class FlowController(
    private val activity: FragmentActivity,
    private val events: MutableSharedFlow<Result>?,
) {
    /**
     * 流程执行中的数据
     */
    private var flowData: FlowData? = null

    /**
     * 子类实现，定制权限处理流程
     */
    abstract fun getSteps(): List<RequestStep>

    init {
        // Registering a key that is already registered throws, so any earlier provider under this
        // key is removed first.
        activity.savedStateRegistry.unregisterSavedStateProvider(PROVIDER_KEY_STATE)
        activity.savedStateRegistry.registerSavedStateProvider(PROVIDER_KEY_STATE) {
            saveState(this)
        }
        // runCatching turns any failure while reading the restored state into null. State is read
        // only once the registry has been restored.
        runCatching {
            if (activity.savedStateRegistry.isRestored) {
                activity.savedStateRegistry.consumeRestoredStateForKey(PROVIDER_KEY_STATE)
            } else {
                null
            }
        }.getOrNull()?.apply {
            val id = getString(KEY_STATE_ID)
            val option = getSerializable(KEY_STATE_OPTION) as? Option
            val steps = getSerializable(KEY_STATE_STEP) as? List<RequestStep>
            // An idle controller saves an empty bundle, which fails this check. The steps are then
            // initialized again against this new controller.
            if (id?.isNotEmpty() == true && option != null && steps?.isNotEmpty() == true) {
                steps.forEach { it.init(activity, this@FlowController, option) }
                flowData = FlowData(id, option, steps)
            }
        }
    }

    /**
     * 流程结束，发送事件结果
     */
    private fun doFinal(step: RequestStep? = null) {
        val data = flowData
        // Nothing is emitted when no flow is running.
        val id = data?.id ?: return
        // With the default MutableSharedFlow that PermissionFlow creates, emit waits for every
        // collector and drops the Result if there are none.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            events?.emit(
                Result(
                    requestId = id,
                    permission = data.option.permission,
                    step = step
                )
            )
        }
        // flowData is cleared at once, before the coroutine emits, so start can accept a new
        // request straight away.
        flowData = null
    }

    /**
     * 进入下一个流程步骤
     */
    fun advance() {
        val steps = flowData?.steps ?: return
        val option = flowData?.option
        if (option == null) {
            doFinal()
            return
        }
        processSteps(steps, option)
    }

    /**
     * 开启一个权限流程
     */
    fun start(requestId: String, option: Option) {
        // While a request is running, a second start is ignored.
        if (flowData != null) return
        val steps = getSteps().toList()
        steps.forEach { it.init(activity, this, option) }
        flowData = FlowData(
            requestId,
            option,
            steps
        )
        // Posting defers the first step until after start has returned.
        handler.post { advance() }
    }

    private fun processSteps(steps: List<RequestStep>, option: Option) {
        if (steps.isEmpty()) {
            doFinal()
            return
        }

        // Example: for steps [A, B(final), C, D], finalStep is B at index 1 and the search begins
        // at C. If no step is final, indexOf(null) gives -1 and the search begins at A.
        val finalStep = steps.lastOrNull { it.isFinal() }
        if (finalStep?.status == StepStatus.Block) {
            doFinal(finalStep)
            return
        }
        val nextStep = findNextStep(
            steps.indexOf(finalStep),
            option,
            steps
        )
        if (nextStep == null) {
            doFinal(finalStep)
            return
        }
        nextStep.onJob(
            activity,
            option
        )
    }

    private fun findNextStep(index: Int, option: Option, steps: List<RequestStep>): RequestStep? {
        // Scans forward by recursion and returns the first step that is met and not final. It
        // returns null once it passes the end of the list.
        val step = steps.getOrNull(index + 1) ?: return null
        return if (step.isMeet(activity, option) && !step.isFinal()) {
            step
        } else {
            findNextStep(
                index + 1,
                option,
                steps
            )
        }
    }

    companion object {
        /**
         * One main-looper handler is shared by every controller.
         */
        private val handler = Handler(Looper.getMainLooper())

        const val PROVIDER_KEY_STATE = "flow.key.state"

        const val KEY_STATE_STEP = "flow.key.state.step"

        const val KEY_STATE_ID = "flow.key.state.id"

        const val KEY_STATE_OPTION = "flow.key.state.option"

        fun getHandler(): Handler = handler

        /**
         * The steps go into the bundle through toSerializableList. An idle controller yields an
         * empty bundle.
         */
        private fun saveState(controller: FlowController): Bundle {
            return controller.flowData?.let {
                bundleOf(
                    KEY_STATE_ID to it.id,
                    KEY_STATE_OPTION to it.option,
                    KEY_STATE_STEP to toSerializableList(it.steps)
                )
            } ?: bundleOf()
        }
    }
}
