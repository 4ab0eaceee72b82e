/*
 * Runs a multi-step KYC/IVS process by handing the work to a FlowEngine obtained from
 * EntryPointResolver. The engine is started in onCreate with the launch intent and callbacks, then
 * bound to the KycViewModel in initData. Lifecycle events, back presses and submit results are
 * passed on to it. Flutter method calls go to atomeMethodCallHandler, which must be assigned
 * before attachHandlers or onMethodCall runs. Cancel and completion both finish the activity, and
 * a pending task is resumed by the reference id held in the engine's extras.
 */
package com.briretia.commonbiz.mvvm.base

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler
import com.briretia.paylater.challenge.task.PendingTaskManager
import com.briretia.paylater.moudle.kyc.KycProcessor
import com.briretia.paylater.moudle.kyc.KycViewModel
import entrypoint.EntryPointResolver
import flowhost.HandlerAttachable
import flowrouting.ConditionLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedList
import beldenix.Page2

/**
 * 通用的kyc/ivs基类Activty
 * 主要处理公共的逻辑
 *
 */
abstract class BaseProcessActivty : ImageLoader(), HandlerAttachable, MethodChannel.MethodCallHandler {
    /**
     * Lateinit: reading it in attachHandlers or onMethodCall before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var atomeMethodCallHandler: AtomeMethodCallHandler

    /**
     * Resolved lazily on first use, normally from initFlowEngine in onCreate, and then reused for
     * the life of this activity.
     */
    private val flowEngine: FlowEngine by lazy {
        EntryPointResolver.get(
            this,
            FlowEngineProvider::class.java,
        ).flowEngine()
    }
    protected open val kycViewModel: KycViewModel by viewModels()

    protected fun getFlowStack(): LinkedList<Page2> = flowEngine.pageStack()

    /**
     * Subclasses may call this with their own ProcessType. The lambdas route engine events back to
     * the private handlers below.
     */
    fun initFlowEngine(processType: ProcessType = DefaultProcessType()) {
        flowEngine.start(
            intent = intent,
            flowType = processType,
            onCancelAction = {
                onCancelAction()
            },
            onCompleteAction = {
                onCompleteAction()
            },
            pendingTaskHandler = {
                resumePendingTask()
            },
            onStep = {
                onStepMessage(it)
            },
        )
    }

    override fun initData() {
        flowEngine.bindViewModel(kycViewModel)
    }

    private fun onCancelAction() {
        finish()
    }

    private fun onCompleteAction() {
        finish()
    }

    /**
     * Reads the flow reference id from the engine extras and looks up a pending task for it.
     * Returns true only when a task was found and started, and that value is the result of the
     * pendingTaskHandler lambda.
     */
    private fun resumePendingTask(): Boolean {
        val reference = flowEngine.extras()
            .getString("key_flow_reference_id", "")
        val task = PendingTaskManager.getTask(reference!!)
        task?.execute(this, flowEngine.extras(), PendingTaskCallback(this))
        return task != null
    }

    private fun onStepMessage(msg: String) {
    }

    /**
     * Attaches this activity to the Flutter handler and, when a logger is supplied, to the logger
     * as well.
     */
    override fun attachHandlers(logger: ConditionLogger?) {
        with(atomeMethodCallHandler) {
            attachActivity(this@BaseProcessActivty)
        }
        logger?.attachActivity(this)
    }

    /**
     * The engine is started before the superclass onCreate, so code that runs inside it sees a
     * started engine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initFlowEngine()
        super.onCreate(savedInstanceState)
    }

    open fun canHandleBack(): Boolean {
        return flowEngine.canHandleBack(this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Default back handling, usually finishing, runs only when the engine returns true.
        if (flowEngine.handleBackPressed(this)) {
            super.onBackPressed()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        atomeMethodCallHandler.onMethodCall(call, result)
    }

    /**
     * 执行提交操作
     */
    fun submitSuccess(
        isIVS: Boolean = false,
        formList: List<KycStepForm>? = null,
    ) {
        // Form data and process params are handled before the engine is told about the success, so
        // the engine reacts to a processed state.
        val kycProcessor = KycProcessor()
        kycProcessor.process(flowEngine, formList, kycViewModel.processParams)
        flowEngine.onSubmitSuccess(isIVS)
    }

    override fun onStart() {
        super.onStart()
        flowEngine.onStart(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flowEngine.onNewIntent(intent)
    }
}
