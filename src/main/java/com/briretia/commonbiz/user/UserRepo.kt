package com.briretia.commonbiz.user

import android.content.Context
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CreditApplicationFlow
import com.briretia.core.analytics.setUserTag
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.utils.JsonUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * The signed-in user, kept across restarts in the "user" preferences; no stored user means
 * signed out. [fetchUserInfo] asks the backend for the session's user and stores the answer; the
 * analytics packages carry the stored user's id (none once cleared).
 */
class UserRepo(context: Context, private val apiFactory: ApiFactory) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getUserInfo(): UserInfo? =
        JsonUtils.fromJson(preferences.getString(KEY_USER_INFO, null), UserInfo::class.java)

    fun isLoggedIn(): Boolean = getUserInfo() != null

    /** The session's user info as the backend answers it; its cardInfoList lists the user's cards. */
    fun atomeCardFlow(): Flow<ApiResponse<UserInfo>> = flow { emit(apiFactory.create(ApiService::class.java).getUserInfo()) }

    fun fetchUserInfo(): Flow<Resource<UserInfo>> =
        flow { emit(apiFactory.create(ApiService::class.java).getUserInfo()) }
            .asFlowResource()
            .onEach { resource ->
                if (resource.status == Status.SUCCESS && resource.data != null) {
                    preferences.edit().putString(KEY_USER_INFO, JsonUtils.toJson(resource.data)).apply()
                    setUserTag(resource.data.userId)
                }
            }

    /** The card application [applyId]'s KYC flow (api/card/credit-applications/flow). */
    fun getCreditApplicationFlow(applyId: String): Flow<ApiResponse<CreditApplicationFlow>> =
        flow { emit(apiFactory.create(ApiService::class.java).getCardCreditApplicationFlow(applyId)) }

    /** The same card flow as the Indonesian app asks for it (the v2 declaration of the endpoint). */
    fun getIdCreditApplicationFlow(applyId: String): Flow<ApiResponse<CreditApplicationFlow>> =
        flow { emit(apiFactory.create(ApiService::class.java).getCreditApplicationV2Flow(applyId)) }

    /** The cash KYC flow for [entryPoint] (api/cash/kyc/flow). */
    fun getCashCreditApplicationFlow(entryPoint: String?): Flow<ApiResponse<CreditApplicationFlow>> =
        flow { emit(apiFactory.create(ApiService::class.java).initCashApplicationFlowV3(entryPoint)) }

    /** Signs out on this device: the stored user is forgotten. */
    fun clear() {
        preferences.edit().remove(KEY_USER_INFO).apply()
        setUserTag(null)
    }

    companion object {
        const val PREFERENCES = "user"
        const val KEY_USER_INFO = "userInfo"
    }
}
