package com.briretia.paylater.moudle.kyc.personalinfo.ndid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.NDIDCreditApplicationResult
import com.briretia.commonbiz.network.NativeToFlutterKycData
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import flowengine.FlowEngine

/**
 * A Flutter page that is a step of the KYC flow (the Thai NDID pages): it opens with the flow's
 * application, its module and the NDID answer so far in its route; when Flutter reports the step
 * done (nextKycStep FORWARD) the NDID answer is kept in the flow's user info and the flow goes on.
 */
abstract class BaseFlutterKycActivity : BaseFlutterActivity() {
    /** The KYC flow this page is a step of, found by the page's flow extras. */
    protected val flowEngine: FlowEngine<FlowData> by lazy {
        FlowEngine(this, intent.getStringExtra(FlowEngine.KEY_FLOW_ID) ?: "", KycPageNavigator(), KycPreStorage())
    }

    abstract fun finishScreen()

    /** The flow goes on to its next page; after its last page the flow ends here and the screen closes. */
    open fun onStepCompleted() {
        if (!KYCFlowManager.nextPage(flowEngine, this)) finishScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page opened outside a stored KYC flow has no step to show.
        if (flowEngine.getData() == null) finishScreen()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Only the FORWARD action of nextKycStep is handled; other actions of that method are dropped
     * rather than passed to super.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "nextKycStep") {
            val action = call.argument<String>("action")
            if (action == "FORWARD") {
                // Stores the result in the flow's data before onStepCompleted, which
                // subclasses extend, runs.
                assembleFlutterData(call)
                onStepCompleted()
            }
            result.success(null)
        } else {
            super.onMethodCall(call, result)
        }
    }

    private fun assembleFlutterData(call: MethodCall) {
        // The Flutter map is round-tripped through JSON to get a typed ApiResponse; a missing
        // "value" yields null.
        val args = call.argument<Map<Any?, Any?>>("value")
        val idpResultToken = object : TypeToken<ApiResponse<NDIDCreditApplicationResult>>() {}.type
        val idpResultObject = args?.let { JsonUtils.toJson(it) }?.let {
            JsonUtils.fromJson<ApiResponse<NDIDCreditApplicationResult>>(it, idpResultToken)
        }
        val userInfoForBuryPoint = getUserInfoForBuryPoint()
        if (userInfoForBuryPoint != null) {
            // userInfo is replaced only when idpResult is present, while dopaResult and
            // submitResult are always overwritten, possibly with null.
            if (idpResultObject?.data?.idpResult != null) {
                // The IDP's answer is already the user-info map (as ProcessKycResultHandle stores result.userInfo).
                userInfoForBuryPoint.userInfo = idpResultObject.data?.idpResult
            }
            userInfoForBuryPoint.dopaResult = idpResultObject?.data?.dopaResult
            userInfoForBuryPoint.submitResult = idpResultObject
        }
        // Written back even when no object was stored, which then leaves the flow without user info.
        flowEngine.getData()?.let {
            flowEngine.setData(it.copy(creditApplicationFlow = it.creditApplicationFlow?.copy(userInfo = userInfoForBuryPoint)))
        }
    }

    private fun getUserInfoForBuryPoint(): UserInfoForBuryPoint? {
        return flowEngine.getData()?.userInfo
    }

    private fun getCurrentModule(modules: List<CreditApplicationModule>?): CreditApplicationModule? {

        modules ?: return null
        // The page's step in the flow is a 1-based module position, so step 2 picks
        // modules[1]; an out-of-range position gives null.
        flowEngine.getCurrentStep()
            .let {
                val index = it - 1
                if (index >= 0 && index < modules.size) {
                    return modules[index]
                }
            }
        return null
    }

    private fun getProgressBar(modules: List<CreditApplicationModule>?): Int {
        // Falls back to 1 when there are no modules.
        return modules?.firstOrNull()?.appProgressBar ?: 1
    }

    override fun getInitialRoute(): String {
        val modules =
            flowEngine.getData()?.creditApplicationFlow?.modules
        var routeUri = super.getInitialRoute()
        val userInfoForBuryPoint = getUserInfoForBuryPoint()
        val userInfo = getUserInfoForBuryPoint()
        val data = NativeToFlutterKycData(
            userInfoForBuryPoint?.creditApplicationId,
            getCurrentModule(modules),
            userInfo?.submitResult,
            getProgressBar(modules)
        )
        val jsonData = JsonUtils.toJson(data)
        val builder = Uri.parse(routeUri).buildUpon()
        // appendQueryParameter encodes the JSON, so Flutter must decode the parameter.
        builder.appendQueryParameter(
            "flutter_kyc_parameter",
            jsonData
        )
        return builder.build().toString()
    }

}
