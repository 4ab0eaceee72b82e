package com.briretia.paylater.moudle.kyc.myinfo

/** Outcome of one MyInfo authorization request: the consent page [data] (a URL) and its [state]. */
sealed class MyInfoAuthResult {
    data class Success(val data: String, val state: String) : MyInfoAuthResult()
    data class Failure(val error: String?) : MyInfoAuthResult()
    object Cancelled : MyInfoAuthResult()
}

/** Outcome of polling MyInfo data; [Success.data] is the state whose data is ready. */
sealed class MyInfoDataResult {
    data class Success(val data: String) : MyInfoDataResult()
    data class Error(val error: String?) : MyInfoDataResult()
    object Waiting : MyInfoDataResult()
    object Pending : MyInfoDataResult()
    object Expired : MyInfoDataResult()
}
