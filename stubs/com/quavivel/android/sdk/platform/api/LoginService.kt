/*
 * Stand-in for the QuaviVel mini-app SDK's host login contract (the SDK is not to be had): the SDK
 * asks the host app to sign its user in and is told the outcome.
 */
package com.quavivel.android.sdk.platform.api

import android.content.Context

interface LoginService {
    fun requestLogin(context: Context, loginResultCallback: LoginResultCallback)

    fun interface LoginResultCallback {
        fun onResult(code: String, message: String, result: HostLoginResult?)
    }
}
