package com.briretia.paylater.moudle.kyc

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.user.IcPhoto
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.commonbiz.network.SubmitCreditApplicationModule
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.core.network.vo.asResource
import com.briretia.paylater.moudle.kyc.task.FlowData
import flowengine.FlowEngine
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.paylater.EnumTypesHelper
import java.util.concurrent.atomic.AtomicBoolean

open class KycViewModel(
    private val deviceInfoService: DeviceInfoService,
    private val enumTypesHelper: EnumTypesHelper,
    private val repo: ProcessCreditApplicationRepo,
) : BaseViewModel(), BaseKycInterface {

    private var flowEngine: FlowEngine<FlowData>? = null

    /**
     * The KYC flow step this page is: the application's modules and user, the page's module and
     * where it stands in the flow ([inProgress]: this step, the last one).
     */
    fun attach(engine: FlowEngine<FlowData>) {
        flowEngine = engine
        val data = engine.getData()
        userInfoForBuryPoint = userInfoForBuryPoint ?: data?.userInfo ?: data?.creditApplicationFlow?.let {
            UserInfoForBuryPoint(type = it.type, businessLine = data.businessLine, creditApplicationId = it.creditApplicationId)
        }
        val module = data?.pageToModuleMap?.get(engine.getCurrentPage()?.pageId)?.module
        creditApplicationModules = data?.creditApplicationFlow?.modules ?: listOfNotNull(module)
        currentStep = creditApplicationModules?.indexOfFirst { it.module == module?.module }?.coerceAtLeast(0) ?: 0
        inProgress = listOf(engine.getCurrentStep(), engine.getTotalCount())
    }

    fun getTotalProgress(): Int = flowEngine?.getTotalCount() ?: 0

    fun getCurrentProgress(): Int = flowEngine?.getCurrentStep() ?: 0

    fun isProgressHidden(): Boolean = getTotalProgress() <= 1

    fun pageTitle(): String? = currentModule?.pageTitle

    /** The step opens on the verify-identity landing page when its module asks for it. */
    fun shouldShowLandingPage(): Boolean? = currentModule?.showLandingPage

    /** The page's module, as the submit sends it. */
    fun submitModules(): List<SubmitCreditApplicationModule> = listOfNotNull(currentModule).map {
        SubmitCreditApplicationModule(it.module, it.moduleId, it.version, it.handler)
    }

    /** Sends [applicationInfo] through the flow's business line's submit. */
    fun submitCreditApplication(applicationInfo: ApplicationInfo) =
        repo.submitByPaymentMethod(applicationInfo, flowEngine?.getData()?.businessLine).asResource()

    /** The answer of a submit this step made, once the result handling let it through. */
    val creditApplicationResult = MutableLiveData<CreditApplicationResult?>()

    override var arguments: Bundle? = null

    /**
     * A missing bundle and a missing key both count as not a new flow entry.
     */
    fun isNewFlowEntry() = arguments?.getBoolean("KYC_NEW_FLOW_ENTRY", false) ?: false

    override var userInfoForBuryPoint: UserInfoForBuryPoint? = null

    override var creditApplicationModules: List<CreditApplicationModule>? = null

    override var currentStep: Int = 0

    var identifier: String? = null

    /**
     * Starts with two zero entries rather than empty.
     */
    override var inProgress: List<Int> = arrayListOf(0,0)

    override val currentModule: CreditApplicationModule? get() = creditApplicationModules?.getOrNull(currentStep)

    /** The submit result holds the application's modules as its first group. */
    override val nextModuleIndex: Int = 0

    /** The caller hears of the application once its last step is submitted. */
    override val shouldNotifyResult: Boolean get() = inProgress[0] == inProgress[1]

    override var enumType: String? = null

    override fun updateModules(modules: List<CreditApplicationModule>) {
        creditApplicationModules = modules
    }

    val requestInProgress = AtomicBoolean(false)

    private val liveData = MutableLiveData<List<KycResult>>()

    /**
     * The result is delivered through done, not through a return value.
     */
    suspend fun sendEvent(name: String, attributes: String?, done: (data: Any?) -> Unit) {
        deviceInfoService.uploadDeviceInfo(name, attributes) { done(null) }
    }

    // region OCR step: the ID type photographed, the photos taken (the photo cache, keyed
    // "icFrontPhoto" and "icBackPhoto"), what the OCR analysis read, whether it is a retake.

    private var idType: IDType? = null
    private var retake = false
    private var icPhotoCache: MutableMap<String, Any>? = null
    private var ocrInfo: Map<String, Any?>? = null

    /** The id-type code the flow names for the landing page. */
    fun getIcPhotoUploadType(): String? = flowEngine?.getData()?.creditApplicationFlow?.icPhotoUploadType

    private fun idTypeOptions(): List<IDType> =
        BridgeManager.getInstance().getAppConfig().getIdTypeOptions(flowEngine?.getData()?.businessLine)

    /** The option of code [type]; the first option when the user has none yet. */
    fun parseIdType(type: String?): IDType {
        val options = idTypeOptions()
        return options.firstOrNull { it.type == type } ?: options.firstOrNull() ?: IDType(type ?: "UNK", type ?: "")
    }

    fun getIdType(): IDType = idType ?: parseIdType(null)

    /** How long the IQA camera scans for a card (ms) before the scanner gives up on auto-capture. */
    fun iqaScanTimeout(): Long = 20_000L

    fun setIdType(type: IDType) {
        idType = type
    }

    /**
     * The photo step cannot run when the flow holds no module for this page (nothing to submit
     * the photos to) or the ID type is not one the app offers.
     */
    fun isOcrBlocked(type: IDType): Boolean = currentModule == null || idTypeOptions().none { it.type == type.type }

    /** The module's ID-type field (whether the user may change the type). */
    fun getIdTypeField(): ModuleField? = currentModule?.fields?.firstOrNull { it.name == "idType" }

    fun isRetake(): Boolean = retake

    fun setRetake(retake: Boolean) {
        this.retake = retake
    }

    fun getIcPhotoCache(): MutableMap<String, Any>? = icPhotoCache

    fun setIcPhotoCache(photos: MutableMap<String, Any>?) {
        icPhotoCache = photos
    }

    fun getFrontPhoto(): IcPhoto? = icPhotoCache?.get("icFrontPhoto") as? IcPhoto

    fun getBackPhoto(): IcPhoto? = icPhotoCache?.get("icBackPhoto") as? IcPhoto

    /** Keeps what the OCR analysis read from the photos (idType, icNumber, name ...). */
    fun updateOcrInfo(data: Map<String, Any?>?) {
        ocrInfo = data
    }

    /** The IC number the analysis read, else the one the user's details hold. */
    fun getIcNumber(): String? = ocrInfo?.get("icNumber") as? String ?: userInfoForBuryPoint?.userInfo?.get("icNumber") as? String

    // endregion


}
