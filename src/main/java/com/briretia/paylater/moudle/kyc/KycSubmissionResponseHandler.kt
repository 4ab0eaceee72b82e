package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import flowengine.FlowEngine
import javax.inject.Inject

/**
 * What a KYC step's page does with its module's submission: accepted, the extra data the backend
 * answered with is handed on to the flow's later pages and the flow goes on; refused, the error is
 * shown (the page's own text for it first, else the backend's message).
 */
class KycSubmissionResponseHandler @Inject constructor() {

    fun handleSubmitSuccess(
        submitResult: String?,
        submitResultExtra: Map<String, Any?>?,
        flowEngine: FlowEngine<FlowData>,
        currentPageData: FlowPageData?,
        isNative: Boolean,
        next: () -> Unit,
    ) {
        val flowData = flowEngine.getData()
        if (flowData != null && !submitResultExtra.isNullOrEmpty()) {
            val shared = flowData.pageSharedData ?: mutableMapOf()
            shared.putAll(submitResultExtra)
            flowEngine.setData(flowData.copy(pageSharedData = shared))
        }
        next()
    }

    fun handleSubmitError(
        flowEngine: FlowEngine<FlowData>,
        currentPageData: FlowPageData?,
        isAtomeHttpException: Boolean,
        code: String?,
        message: String?,
        jsBridgeToast: String?,
    ) {
        val text = jsBridgeToast?.takeIf { it.isNotBlank() }
            ?: message?.takeIf { it.isNotBlank() }
            ?: ResourceUtils.getString(R.string.cannot_process_request)
        ToastUtils.showToast(text, ToastType.FAIL)
    }
}
