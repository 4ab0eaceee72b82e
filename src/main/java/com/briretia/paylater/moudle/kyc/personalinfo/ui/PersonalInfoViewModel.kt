package com.briretia.paylater.moudle.kyc.personalinfo.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.core.network.vo.asResource
import com.briretia.paylater.moudle.kyc.task.FlowData
import flowengine.FlowEngine

/**
 * The personal-info form pages' state: the KYC flow step the page is ([attach]: its module, the
 * progress), the application's user ([getBuryPoint]) and the submit of the form's fields.
 */
class PersonalInfoViewModel(
    private val repo: ProcessCreditApplicationRepo,
    @Suppress("unused") private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private var flowEngine: FlowEngine<FlowData>? = null
    private var buryPoint: UserInfoForBuryPoint? = null

    /** The module this page collects; null outside a flow (the second page). */
    var module: CreditApplicationModule? = null
        private set

    fun attach(engine: FlowEngine<FlowData>) {
        flowEngine = engine
        val data = engine.getData()
        module = data?.pageToModuleMap?.get(engine.getCurrentPage()?.pageId)?.module
        buryPoint = buryPoint ?: data?.userInfo
    }

    fun getTotalProgress(): Int = flowEngine?.getTotalCount() ?: 0

    fun getCurrentProgress(): Int = flowEngine?.getCurrentStep() ?: 0

    fun isProgressHidden(): Boolean = getTotalProgress() <= 1

    fun getBuryPoint(): UserInfoForBuryPoint? = buryPoint

    fun setBuryPoint(point: UserInfoForBuryPoint?) {
        buryPoint = point
    }

    /** Sends the module's [fields] and their sub fields (name to the value sent) through the business line's submit. */
    fun submit(fields: List<ModuleField>) = repo.submitByPaymentMethod(
        ApplicationInfo(
            creditApplicationId = flowEngine?.getData()?.creditApplicationFlow?.creditApplicationId,
            submitModules = listOf(
                SubmitCreditApplicationModule(
                    module = module?.module,
                    moduleId = module?.moduleId,
                    version = module?.version,
                    handler = module?.handler,
                    fields = (fields + fields.flatMap { it.subFields.orEmpty() }).associate { it.name.orEmpty() to it.uploadValue },
                )
            ),
        ),
        flowEngine?.getData()?.businessLine,
    ).asResource()
}
