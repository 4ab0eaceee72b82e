package com.briretia.paylater.moudle.kyc.personalinfo.card

import android.app.Activity
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity

import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.PageNavigator
import com.briretia.commonbiz.network.CreditApplicationFlow
import com.briretia.commonbiz.network.CreditApplicationFlowExtra
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.permission.PermissionManager
import com.briretia.commonbiz.permission.list.AppList
import com.briretia.commonbiz.permission.list.GroupPermission
import com.briretia.commonbiz.permission.list.Location
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.exception.AtomeException
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.isGloballyHandledCode
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.network.vo.toResource
import com.briretia.core.utils.ActivityUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.FetchEnumTypesStatus
import com.briretia.paylater.moudle.kyc.CreditModuleMapper
import com.briretia.paylater.moudle.kyc.KycBuryPointTracker
import com.briretia.paylater.moudle.kyc.KycPageFlowFactory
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

import kycpage.KycPage
import launcher.ScopeLauncher
import permissionconfig.LocationManagers
import permissionconfig.PermissionConfigs
import permissionstatus.PermissionStatusUtils
import storage.MmkvProvider

import proto.EventOuterClass

import timber.log.Timber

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
        private const val KYC_FLOW_PERMISSION_ID = "KYC_FLOW_PERMISSION_ID"
        private const val NEED_CONSUME_KYC_PROCESS_JUMP_HANDLER = "NEED_CONSUME_KYC_PROCESS_JUMP_HANDLER"
        private const val KEY_KYC_APPLY_ID = "KEY_KYC_APPLY_ID"
        private const val KEY_KYC_DESTINATION = "KEY_KYC_DESTINATION"
        private const val KEY_KYC_REFERENCE_ID = "KEY_KYC_REFERENCE_ID"
        private const val KEY_KYC_BUSINESS_LINE = "KEY_KYC_BUSINESS_LINE"
        private const val KEY_KYC_ENTRY_POINT = "KEY_KYC_ENTRY_POINT"
    }

    private val kycMMKV by lazy {
        MmkvProvider.getInstance().getMmkv("mmkv_name_kyc_flow_data")
    }

    private var kycPermissionId: String? = null

    private var creditApplicationFlow: CreditApplicationFlow? = null

    private var userInfoForBuryPoint: UserInfoForBuryPoint? = null

    private val permissionManager = PermissionManager()

    init {
        (activity as? FragmentActivity)?.let { fragmentActivity ->
            setupSavedStateRestore(fragmentActivity)
            registerPermissionResultHandler(fragmentActivity)
        }
    }

    /**
     * Only small values go into the bundle; the flow and bury-point objects are written to MMKV
     * and read back by restoreCreditInfo.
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

    private fun navigateToModules(pages: List<KycPage>, point: UserInfoForBuryPoint, modules: List<CreditApplicationModule>?) {
        KycBuryPointTracker.trackKycPageStart(
            point.type,
            modules?.size,
            point.businessLine
        )
        PageNavigator.startPages(
            pages,
            destination,
            bundleOf(
                "user_info_for_bury_point" to point,
                "credit_application_module" to modules,
                "reference_id" to referenceId
            )
        )
    }

    private suspend fun toast(toast: String, toastType: ToastType) {
        executeOnMainThread { ToastUtils.show(toast, toastType) }
    }

    private suspend fun executeOnMainThread(action: () -> Unit) {
        withContext(Dispatchers.Main) { action() }
    }

    private suspend fun fetchCreditApplication(entry: String?): Flow<ApiResponse<CreditApplicationFlow>> =
        if (businessLine == "CASH") {
            userRepo.getCashCreditApplicationFlow(entry)
        } else {
            val isIdRegion = BridgeManager.getInstance().getConfigProvider().getCountryCode() == "ID"
            val id = applyId ?: ""
            if (isIdRegion) userRepo.getIdCreditApplicationFlow(id) else userRepo.getCreditApplicationFlow(id)
        }

    private fun checkGpsAndNavigate(permissionsGranted: Boolean) {
        // a forced GPS acquisition only continues once every permission is granted
        if (creditApplicationFlow?.gpsAcquisition == "FORCED" && permissionsGranted.not()) return
        // If the flow or bury point could not be restored, nothing navigates.
        creditApplicationFlow?.let { flow ->
            userInfoForBuryPoint?.let { point ->
                kycJump(flow, point)
            }
        }
    }

    /**
     * Always returns true with no exception.
     */
    private fun kycJump(flow: CreditApplicationFlow, point: UserInfoForBuryPoint): Pair<Boolean, AtomeException?> {
        val modules = flow.modules
            ?.map { it.map { module -> CreditModuleMapper.toCreditApplicationModule(module) } }
            ?.toTypedArray() ?: emptyArray()
        val firstModules = modules.getOrNull(0)?.toMutableList()
        val pageFlow = KycPageFlowFactory.create(businessLine, false)
        val pages = pageFlow?.buildPages(
            *modules,
            point.showReturnKycLandingPage
        ) ?: ArrayList()
        enumTypesHelper.fetchEnumTypes(
            arrayOf(firstModules),
            true,
            false
        )
        // The cache is cleared before navigating, so a later recreation does not restore a flow
        // that was already used.
        clearKycCache()
        if (pages.isEmpty()) {
            // With no pages the user goes to the destination route; a null destination becomes an
            // empty path.
            val redirect = destination.orEmpty()
            Timber.b("navigator $redirect")
            ARouter.getInstance().build(redirect).withBundle(
                "passingOnExtraData",
                bundleOf(
                    "user_info_for_bury_point" to point
                )
            ).navigation()
        } else {
            point.creditApplicationId = flow.creditApplicationId
            Timber.a("referenceId--startKcpFirstPage = $referenceId")
            // Only the first module of the first group is checked here, e.g. groups [[A, B], [C]]
            // give [[A]].
            val lists = arrayOf(listOf(firstModules?.firstOrNull()))
            val shouldSuspend = enumTypesHelper.fetchEnumTypes(lists) {
                if (it == FetchEnumTypesStatus.SUCCESS) {
                    navigateToModules(pages, point, firstModules)
                }
            }
            // When fetchEnumTypes does not wait, navigation happens now; when it waits, the
            // callback navigates only on SUCCESS.
            if (shouldSuspend.not()) {
                navigateToModules(pages, point, firstModules)
            }
        }
        return true to null
    }

    private fun registerPermissionResultHandler(activity: FragmentActivity) {
        AtomePermission.registerResultHandler(
            activity,
            permissionManager
        ) { result ->
            if (result.referenceId == kycPermissionId && !activity.isFinishing) {
                checkGpsAndNavigate(
                    PermissionStatusUtils.getPermissionStatus(result.perm, activity).values.all { it == "authorized" }
                )
            }
        }
    }

    private fun requestPermission(permissionList: List<BasePermission>) {
        MainScope().launch {
            val groupPermission = GroupPermission(
                config = PermissionConfigs.groupPermissionConfig(),
                permissions = permissionList
            )
            // The id is set only when request returns; the result handler compares against it, so
            // a result before then does not match.
            kycPermissionId = permissionManager.request(
                Option(groupPermission)
            )
        }
    }

    private fun restoreCreditInfo() {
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
            encode("creditInfo", JsonUtils.toJson(creditApplicationFlow))
            encode("userInfoForBuryPoint", JsonUtils.toJson(userInfoForBuryPoint))
        }
    }

    private fun setupSavedStateRestore(activity: FragmentActivity) {
        val provider = "KYC_FLOW_STATE_PROCESS_JUMP_PROVIDER"
        // Registering a key that is already registered throws, so any provider left under this key
        // is removed first.
        activity.savedStateRegistry.unregisterSavedStateProvider(provider)
        activity.savedStateRegistry.registerSavedStateProvider(provider) { buildSavedStateBundle() }
        // consumeRestoredStateForKey throws before the registry is restored, so this returns early
        // instead.
        if (activity.savedStateRegistry.isRestored.not()) return
        activity.savedStateRegistry.consumeRestoredStateForKey(provider)?.let { bundle ->
            kycPermissionId = bundle.getString(KYC_FLOW_PERMISSION_ID)
            restoreCreditInfo()
        }
    }

    private fun clearKycCache() {
        kycMMKV.clearAll()
    }

    private suspend fun creditApplicationResult(
        errorCallback: ((apiCode: String?, bizErrorMessage: String?) -> Unit)?
    ): ApiResponse<CreditApplicationFlow> = suspendCoroutine { continuation ->
        ScopeLauncher.launch {
            fetchCreditApplication(entryPoint)
                .toResource()
                .onSuccess { creditFlow, extra, message ->
                    continuation.resume(ApiResponse.success(message = message, data = creditFlow, extra = extra))
                }
                .onError { e, code, message, _ ->
                    errorCallback?.invoke(code, message)
                    // A missing cause becomes a plain Exception so the coroutine always completes.
                    continuation.resumeWithException(e ?: Exception())
                }
                .collect()
        }
    }

    private suspend fun handleResponse(response: ApiResponse<CreditApplicationFlow>) {
        val flow = response.data
        // This runs inside the IO context of start, so UI calls are sent to the main thread.
        executeOnMainThread { ActivityUtils.hideLoading() }
        if (flow == null) {
            toast(
                response.message ?: ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail),
                ToastType.FAIL
            )
            return
        }

        // Extra is converted by a JSON round trip; any failure gives null, which makes
        // showReturnKycLandingPage false.
        val extra = runCatching {
            GsonUtils.fromJson<CreditApplicationFlowExtra?>(
                JsonUtils.toJson(response.extra),
                object : TypeToken<CreditApplicationFlowExtra>() {}.type
            )
        }.getOrNull()
        KycBuryPointTracker.trackFlowFetchSuccess(
            AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Success),
            flow,
            extra?.buryData
        )

        val userInfoPoint = UserInfoForBuryPoint(
            type = flow.type ?: "CARD_INFO_KYC",
            userInfo = CreditModuleMapper.mapUserInfo(flow.userInfo),
            businessLine = businessLine ?: "CARD",
            showReturnKycLandingPage = flow.type == "RETURN_KYC" && extra?.showReturnKycLandingPage == true,
            icPhotoUploadType = flow.icPhotoUploadType
        )

        val needCatchAppList = BridgeManager.getInstance().getConfigProvider().getBoolean("isAgreeCatchAppList")

        val permissionList = ArrayList<BasePermission>().apply {
            if (needCatchAppList) add(AppList(PermissionConfigs.appListConfig()))
            add(
                Location(
                    PermissionConfigs.locationConfig(),
                    LocationManagers.create()
                )
            )
        }

        // Both fields are set before any permission request so that the result handler and a
        // saved-state write can see them.
        creditApplicationFlow = flow
        userInfoForBuryPoint = userInfoPoint

        // FORCED and NOT_FORCED ask for location (plus app list if agreed); any other value asks
        // only for the app list, or jumps straight away when that is not agreed.
        when (flow.gpsAcquisition) {
            "NOT_FORCED", "FORCED" -> requestPermission(permissionList)
            else -> {
                if (needCatchAppList) {
                    requestPermission(listOf<BasePermission>(AppList()))
                } else {
                    kycJump(flow, userInfoPoint)
                }
            }
        }
    }

    private suspend fun handleFailure(e: Throwable) {
        var apiCode: String? = null
        var msg: String? = null

        if (e is AtomeHttpException) {
            apiCode = e.meta.code
            msg = e.message
            // Codes handled globally end here with no tracking and no toast.
            if (e.meta.code.isGloballyHandledCode()) return
        }

        KycBuryPointTracker.trackFlowFetchFailure(
            AnalyticsStatusMessage(
                EventOuterClass.StatusMessage.Status.Failure,
                e.message,
                apiCode
            ),
            null
        )

        // Non-HTTP failures carry no message here, so the generic failure text is shown.
        toast(msg ?: ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail), ToastType.FAIL)
    }

    suspend fun start(errorCallback: ((apiCode: String?, bizErrorMessage: String?) -> Unit)? = null) {
        ActivityUtils.showLoading()
        withContext(Dispatchers.IO) {
            try {
                // An exception thrown inside handleResponse is also caught here and reported as a
                // fetch failure.
                handleResponse(creditApplicationResult(errorCallback))
            } catch (e: Throwable) {
                Timber.b(e.message)
                executeOnMainThread { ActivityUtils.hideLoading() }
                handleFailure(e)
            }
        }
    }
}
