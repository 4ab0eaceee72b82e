package com.briretia.paylater.moudle.kyc.personalinfo.ndid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.briretia.commonbiz.mvvm.base.FlowEngineLite
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.NDIDCreditApplicationResult
import com.briretia.commonbiz.network.NativeToFlutterKycData
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.moudle.kyc.KycDataMapper
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import javax.inject.Inject

abstract class BaseFlutterKycActivity : BaseFlutterActivity() {
    @Inject
    lateinit var flowEngineLite: FlowEngineLite

    companion object {
        private const val USER_INFO_FOR_BURY_POINT_EXTRA = "user_info_for_bury_point"
    }

    abstract fun finishScreen()

    open fun onStepCompleted() {
        flowEngineLite.exitFlow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flowEngineLite.restoreFromIntent(intent, "KcpProcess", { finishScreen() })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flowEngineLite.resumeFromIntent(intent)
    }

    /**
     * Only the FORWARD action of nextKycStep is handled; other actions of that method are dropped
     * rather than passed to super.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "nextKycStep") {
            val action = call.argument<String>("action")
            if (action == "FORWARD") {
                // Stores the result in the flow's extra bundle before onStepCompleted, which
                // subclasses extend, runs.
                assembleFlutterData(call)
                onStepCompleted()
            }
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
                userInfoForBuryPoint.userInfo =
                    KycDataMapper.map(idpResultObject.data?.idpResult)
            }
            userInfoForBuryPoint.dopaResult = idpResultObject?.data?.dopaResult
            userInfoForBuryPoint.submitResult = idpResultObject
        }
        // Written back even when no object was stored, which then puts null under the key.
        flowEngineLite.getExtraBundle()?.putSerializable(
            USER_INFO_FOR_BURY_POINT_EXTRA,
            userInfoForBuryPoint
        )
    }

    private fun getUserInfoForBuryPoint(): UserInfoForBuryPoint? {
        return (flowEngineLite.getExtraBundle()?.getSerializable(USER_INFO_FOR_BURY_POINT_EXTRA)) as? UserInfoForBuryPoint
    }

    private fun getCurrentModule(modules: List<CreditApplicationModule>?): CreditApplicationModule? {

        modules ?: return null
        // The second entry of getInProgress() is a 1-based module position, so [x, 2] picks
        // modules[1]; a short list or an out-of-range position gives null.
        flowEngineLite.getInProgress().takeIf { it.size > 1 }
            ?.let {
                val index = (it[1] as Number).toInt() - 1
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
            flowEngineLite.getExtraBundle()?.getSerializable("credit_application_module") as? List<CreditApplicationModule>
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
