package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.commonbiz.network.MyInfoAuthorizeResp
import com.briretia.commonbiz.network.MyInfoDataResp
import com.briretia.core.network.data.ApiResponse
import kotlinx.coroutines.flow.Flow

/** The two backend calls of a MyInfo (Singpass) authorization: start it, and ask how its data stands. */
interface MyInfoAuthRepository {
    fun getMyInfoAuthorize(redirectUrl: String?): Flow<ApiResponse<MyInfoAuthorizeResp>>

    fun getMyInfoData(state: String): Flow<ApiResponse<MyInfoDataResp>>
}
