/*
 * Loads the user's credit application flow, asks for the location and app-list permissions the
 * flow calls for, and then either opens the KYC pages through the flow engine or routes to the
 * destination when no pages are built. start suspends the fetch into one ApiResponse and shows
 * loading; handleResponse hides it and stores the flow and tracking info in fields. The permission
 * callback reads those fields back through checkGpsAndNavigate to reach kycJump. When the activity
 * saves its state, a registered saved-state provider writes the fields to an MMKV store, and they
 * are read back when that state is restored.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.card

import android.app.Activity
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity

import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.CreditApplicationFlow
import com.briretia.commonbiz.network.CreditApplicationFlowExtra
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.permission.list.AppList
import com.briretia.commonbiz.permission.list.GroupPermission
import com.briretia.commonbiz.permission.list.Location
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.isGloballyHandledCode
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onSuccessWithExtraAndMsg
import com.briretia.core.network.vo.asResource
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.EnumTypesHelper
import com.briretia.flowenginelib.FlowDataWrapper.FlowPage
import com.briretia.paylater.moudle.kyc.KycAnalytics
import com.briretia.paylater.moudle.kyc.KycNodeProviderFactory
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import kotlin.Pair
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import beldenix.Page as KycPage
import flowengine.FlowEngine
import permissions.PermissionHelper
import storage.ProcessStorage

import proto.EventOuterClass

import timber.log.Timber

/**
 * applyId is used only outside the CASH business line, where null becomes an empty id. destination
 * is both the flow engine's web result callback and the ARouter path used when no pages are built.
 */
class CardKycProcessJumpHandler(
    private val activity: Activity,
    private val userRepo: UserRepo,
    private val applyId: String? = null,
    private val destination: String? = null,
    private val referenceId: String? = null,
    private val businessLine: String? = "CARD",
    private val enumTypesHelper: EnumTypesHelper,
    private val entryPoint: String? = null,
) {
    companion object {
        /**
         * Keys of the bundle built by buildSavedStateBundle; setupSavedStateRestore reads back
         * only KYC_FLOW_PERMISSION_ID.
         */
        private const val KYC_FLOW_PERMISSION_ID = "KYC_FLOW_PERMISSION_ID"
        private const val NEED_CONSUME_KYC_PROCESS_JUMP_HANDLER = "NEED_CONSUME_KYC_PROCESS_JUMP_HANDLER"
        private const val KEY_KYC_APPLY_ID = "KEY_KYC_APPLY_ID"
        private const val KEY_KYC_DESTINATION = "KEY_KYC_DESTINATION"
        private const val KEY_KYC_REFERENCE_ID = "KEY_KYC_REFERENCE_ID"
        private const val KEY_KYC_BUSINESS_LINE = "KEY_KYC_BUSINESS_LINE"
        private const val KEY_KYC_ENTRY_POINT = "KEY_KYC_ENTRY_POINT"
    }

    /**
     * Opened on first access. It holds the flow and bury-point info as JSON between saveCreditInfo
     * and restoreCreditInfo, and clearKycCache wipes it inside kycJump.
     */
    private val kycMMKV by lazy {
        ProcessStorage.getInstance().getMmkv("mmkv_name_kyc_flow_data")
    }

    /**
     * Joined names of the permissions in the last request; set in requestPermission and read back
     * from restored state.
     */
    private var kycPermissionId: String? = null

    /**
     * Set by handleResponse or restoreCreditInfo. While this or userInfoForBuryPoint is null,
     * checkGpsAndNavigate does nothing.
     */
    private var creditApplicationFlow: CreditApplicationFlow? = null

    private var userInfoForBuryPoint: UserInfoForBuryPoint? = null

    /**
     * Only a FragmentActivity has a saved-state registry, so with a plain Activity nothing is
     * saved or restored.
     */
    init {
        (activity as? FragmentActivity)?.let { fragmentActivity ->
            setupSavedStateRestore(fragmentActivity)
        }
    }

    /**
     * Called by the registry when the activity saves state. The flow and bury-point info go to
     * MMKV as JSON, because the bundle carries only the plain values below.
     */
    private fun buildSavedStateBundle(): Bundle {
        saveCreditInfo()
        return bundleOf(
            KYC_FLOW_PERMISSION_ID to kycPermissionId,
            NEED_CONSUME_KYC_PROCESS_JUMP_HANDLER to true,
            KEY_KYC_APPLY_ID to applyId,
            KEY_KYC_DESTINATION to destination,
            KEY_KYC_REFERENCE_ID to referenceId,
            KEY_KYC_BUSINESS_LINE to businessLine,
            KEY_KYC_ENTRY_POINT to entryPoint
        )
    }

    /**
     * Starts the flow's pages through the KYC flow engine: the pages read the flow (with [point] as
     * its user info), the module each submits and the reference id from the flow data; the
     * destination is the flow's result callback.
     */
    private fun navigateToModules(pages: List<KycPage>, point: UserInfoForBuryPoint, modules: List<CreditApplicationModule>?) {
        // The module count is null when the flow has no module list.
        KycAnalytics.trackFlowStart(
            point.type,
            modules?.size,
            point.businessLine
        )
        FlowEngine.start(
            activity,
            pages.map { FlowPage(it.name, it.path, it.webUrl) },
            FlowData(
                creditApplicationFlow = creditApplicationFlow?.copy(userInfo = point),
                pageToModuleMap = modules?.filter { it.module != null }?.associate { it.module!! to FlowPageData(it) },
                flowReferenceId = referenceId,
                businessLine = businessLine,
                webResultCallback = destination,
            ),
            KycPageNavigator(),
            KycPreStorage()
        )
    }

    private suspend fun toast(toast: String, toastType: ToastType) {
        executeOnMainThread { ToastUtils.show(toast, toastType) }
    }

    /**
     * Callers run on the IO dispatcher from start, so toasts, loading and page jumps are moved to
     * the main thread here.
     */
    private suspend fun executeOnMainThread(action: () -> Unit) {
        withContext(Dispatchers.Main) { action() }
    }

    /**
     * CASH fetches by entry point. Any other line fetches by applyId, with country code "ID"
     * picking its own endpoint; for example, CARD in ID with a null applyId calls
     * getIdCreditApplicationFlow("").
     */
    private suspend fun fetchCreditApplication(entry: String?): Flow<ApiResponse<CreditApplicationFlow>> =
        if (businessLine == "CASH") {
            userRepo.getCashCreditApplicationFlow(entry)
        } else {
            val isIdRegion = BridgeManager.getInstance().getAppConfig().getCountryCode() == "ID"
            val id = applyId ?: ""
            if (isIdRegion) userRepo.getIdCreditApplicationFlow(id) else userRepo.getCreditApplicationFlow(id)
        }

    /**
     * Target of the permission callback; it uses the fields set by handleResponse or by restored
     * state. Outside the FORCED case, a denial does not stop navigation.
     */
    private fun checkGpsAndNavigate(permissionsGranted: Boolean) {
        // a forced GPS acquisition only continues once every permission is granted
        if (creditApplicationFlow?.gpsAcquisition == "FORCED" && permissionsGranted.not()) return
        creditApplicationFlow?.let { flow ->
            userInfoForBuryPoint?.let { point ->
                kycJump(flow, point)
            }
        }
    }

    /**
     * Returns true with no exception whenever it returns; neither caller here reads the result.
     */
    private fun kycJump(flow: CreditApplicationFlow, point: UserInfoForBuryPoint): Pair<Boolean, Exception?> {
        // The flow's modules are one group (the pages in order).
        val modules = arrayOf(flow.modules.orEmpty())
        // A copy of that single group, used for the enum prefetch, the first-page check and the
        // page-to-module map.
        val firstModules = modules.getOrNull(0)?.toMutableList()
        // If the factory returns null, pages is empty and the user is routed to destination.
        val pageFlow = KycNodeProviderFactory.create(businessLine, false)
        // The landing-page flag counts only when showReturnKycLandingPage is exactly true; null
        // counts as false.
        val pages = pageFlow?.buildNodes(
            modules,
            point.showReturnKycLandingPage == true,
            null
        ) ?: ArrayList()
        // The enum types (the fields' option lists) of the first group are fetched ahead, without
        // waiting.
        enumTypesHelper.checkShouldSuspend(
            arrayOf(enumTypesOf(firstModules))
        ) {}
        // Wipes the saved flow and bury-point JSON; the next saved-state callback writes them
        // again.
        clearKycCache()
        if (pages.isEmpty()) {
            // A null destination becomes an empty route path.
            val redirect = destination.orEmpty()
            Timber.d("navigator $redirect")
            ARouter.getInstance().build(redirect).withBundle(
                "passingOnExtraData",
                bundleOf(
                    "user_info_for_bury_point" to point
                )
            ).navigation()
        } else {
            // Pages receive the point tagged with the flow's credit application id.
            val flowPoint = point.copy(creditApplicationId = flow.creditApplicationId)
            Timber.d("referenceId--startKcpFirstPage = $referenceId")
            // Only the first module's fields decide whether to wait; for example, fields gender
            // and education give one list ["gender", "education"].
            val lists = arrayOf(enumTypesOf(listOfNotNull(firstModules?.firstOrNull())))
            val shouldSuspend = enumTypesHelper.checkShouldSuspend(lists) {
                navigateToModules(pages, flowPoint, firstModules)
            }
            // When the enum types are at hand, navigation happens now; else the callback navigates
            // once their fetch has answered.
            if (shouldSuspend.not()) {
                navigateToModules(pages, flowPoint, firstModules)
            }
        }
        return true to null
    }

    /** The enum types [modules] name: their fields' names. */
    private fun enumTypesOf(modules: List<CreditApplicationModule>?): List<String?> =
        modules.orEmpty().flatMap { it.fields.orEmpty() }.map { it.name }

    /**
     * Asks for [permissionList] in one system request (the permission library's prompt to the
     * settings when one was turned down for good), then goes on with whether all were granted.
     */
    private fun requestPermission(permissionList: List<BasePermission>) {
        // Without a FragmentActivity nothing is requested and the flow stops here.
        val fragmentActivity = activity as? FragmentActivity ?: return
        // The request runs on the main dispatcher in its own scope, so handleResponse can call
        // this from IO.
        MainScope().launch {
            val groupPermission = GroupPermission(
                permissions = permissionList
            )
            // The request's id (its permissions), kept with the saved state.
            kycPermissionId = groupPermission.permission.joinToString()
            // The result is ignored once the activity is finishing; otherwise isAuthorized tells
            // checkGpsAndNavigate whether the permissions were granted.
            PermissionHelper.request(fragmentActivity, Option(groupPermission)) { perm ->
                if (!fragmentActivity.isFinishing) {
                    checkGpsAndNavigate(perm.isAuthorized(fragmentActivity))
                }
            }
        }
    }

    private fun restoreCreditInfo() {
        // Missing or malformed JSON yields null through runCatching, which leaves
        // checkGpsAndNavigate doing nothing.
        creditApplicationFlow = runCatching {
            GsonUtils.fromJson<CreditApplicationFlow>(
                kycMMKV.decodeString("creditInfo"),
                object : TypeToken<CreditApplicationFlow>() {}.type
            )
        }.getOrNull()
        userInfoForBuryPoint = runCatching {
            GsonUtils.fromJson<UserInfoForBuryPoint>(
                kycMMKV.decodeString("userInfoForBuryPoint"),
                object : TypeToken<UserInfoForBuryPoint>() {}.type
            )
        }.getOrNull()
    }

    private fun saveCreditInfo() {
        kycMMKV.apply {
            // Both keys are overwritten on every save, null fields included.
            encode("creditInfo", JsonUtils.toJson(creditApplicationFlow))
            encode("userInfoForBuryPoint", JsonUtils.toJson(userInfoForBuryPoint))
        }
    }

    private fun setupSavedStateRestore(activity: FragmentActivity) {
        val provider = "KYC_FLOW_STATE_PROCESS_JUMP_PROVIDER"
        // Registering a key that is already registered throws IllegalArgumentException, so any
        // earlier provider under this key is removed first.
        activity.savedStateRegistry.unregisterSavedStateProvider(provider)
        activity.savedStateRegistry.registerSavedStateProvider(provider) { buildSavedStateBundle() }
        // consumeRestoredStateForKey throws IllegalStateException before the registry is restored,
        // hence this check.
        if (activity.savedStateRegistry.isRestored.not()) return
        // The restored bundle is handed out only once; a second consume for the key returns null.
        activity.savedStateRegistry.consumeRestoredStateForKey(provider)?.let { bundle ->
            kycPermissionId = bundle.getString(KYC_FLOW_PERMISSION_ID)
            restoreCreditInfo()
        }
    }

    private fun clearKycCache() {
        kycMMKV.clearAll()
    }

    /**
     * Turns the fetch's Flow into one suspend result: success resumes with the data, extra and
     * message. On error, errorCallback runs first, and then the exception is thrown to start.
     */
    private suspend fun creditApplicationResult(
        errorCallback: ((apiCode: String?, bizErrorMessage: String?) -> Unit)?
    ): ApiResponse<CreditApplicationFlow> = suspendCoroutine { continuation ->
        MainScope().launch {
            fetchCreditApplication(entryPoint)
                .asResource()
                .onSuccessWithExtraAndMsg { creditFlow, extra, message ->
                    continuation.resume(ApiResponse.success(message = message, data = creditFlow, extra = extra))
                }
                .onErrorWithExtra { e, code, message, _ ->
                    errorCallback?.invoke(code, message)
                    // A null error becomes a plain Exception so that start still catches it.
                    continuation.resumeWithException(e ?: Exception())
                }
                .collect()
        }
    }

    /**
     * Runs on IO from start. Null data shows the response message, or a generic failure string,
     * and stops.
     */
    private suspend fun handleResponse(response: ApiResponse<CreditApplicationFlow>) {
        val flow = response.data
        executeOnMainThread { LoadingUtils.hideLoading(activity) }
        if (flow == null) {
            toast(
                response.message ?: ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail),
                ToastType.FAIL
            )
            return
        }

        // The untyped extra is turned into CreditApplicationFlowExtra through a JSON round trip;
        // on failure it is null, and the bury data and landing flag fall back.
        val extra = runCatching {
            GsonUtils.fromJson<CreditApplicationFlowExtra?>(
                JsonUtils.toJson(response.extra),
                object : TypeToken<CreditApplicationFlowExtra>() {}.type
            )
        }.getOrNull()
        KycAnalytics.trackCreditFlowResult(
            AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Success),
            flow.type,
            creditFlowResult = flow
        )
        KycAnalytics.trackBuryData(extra?.buryData)

        val userInfoPoint = UserInfoForBuryPoint(
            type = flow.type ?: "CARD_INFO_KYC",
            userInfo = flow.userInfo?.userInfo,
            businessLine = businessLine ?: "CARD",
            showReturnKycLandingPage = flow.type == "RETURN_KYC" && extra?.showReturnKycLandingPage == true,
            // the ID photo upload type travels with the flow (flow.icPhotoUploadType)
        )

        val needCatchAppList = BridgeManager.getInstance().getAppConfig().isAgreeCatchAppList()

        // The app list is requested only when the app config agrees to it; location is always in
        // this list.
        val permissionList = ArrayList<BasePermission>().apply {
            if (needCatchAppList) add(AppList())
            add(
                Location()
            )
        }

        // Set before any request, because the permission callback reads these fields.
        creditApplicationFlow = flow
        userInfoForBuryPoint = userInfoPoint

        // With NOT_FORCED or FORCED both permissions are asked; under FORCED, checkGpsAndNavigate
        // stops on denial. Any other value asks only for the app list, if agreed, or jumps at
        // once.
        when (flow.gpsAcquisition) {
            "NOT_FORCED", "FORCED" -> requestPermission(permissionList)
            else -> {
                if (needCatchAppList) {
                    requestPermission(listOf<BasePermission>(AppList()))
                } else {
                    // kycJump opens pages, so it runs on the main thread.
                    executeOnMainThread { kycJump(flow, userInfoPoint) }
                }
            }
        }
    }

    private suspend fun handleFailure(e: Throwable) {
        var apiCode: String? = null
        var msg: String? = null

        // Only AtomeHttpException supplies an api code and a message to show; any other error gets
        // the generic failure text.
        if (e is AtomeHttpException) {
            apiCode = e.meta.code
            msg = e.message
            // Globally handled codes return here with no tracking and no toast.
            if (isGloballyHandledCode(e.meta.code)) return
        }

        KycAnalytics.trackCreditFlowResult(
            AnalyticsStatusMessage(
                EventOuterClass.StatusMessage.Status.Failure,
                e.message,
                apiCode
            ),
            null
        )

        toast(msg ?: ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail), ToastType.FAIL)
    }

    /**
     * Loading is shown on the caller's thread; the work then runs on IO, and an error from either
     * the fetch or handleResponse lands in the catch.
     */
    suspend fun start(errorCallback: ((apiCode: String?, bizErrorMessage: String?) -> Unit)? = null) {
        LoadingUtils.showLoading(activity)
        withContext(Dispatchers.IO) {
            try {
                handleResponse(creditApplicationResult(errorCallback))
            } catch (e: Throwable) {
                Timber.d(e.message)
                // Loading is hidden here too, since an error thrown by the fetch never reaches
                // handleResponse's own hide.
                executeOnMainThread { LoadingUtils.hideLoading(activity) }
                handleFailure(e)
            }
        }
    }
}
