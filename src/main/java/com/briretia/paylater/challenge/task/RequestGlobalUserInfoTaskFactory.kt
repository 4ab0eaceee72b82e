/*
 * Finishes a sign-in. The task fetches the user info and passes it through the global-config
 * helper. On success it logs the login, opens the main screen with the pending deep link and entry
 * source, and reports success to the callback. On error it logs the failure with its code, shows a
 * toast, and reports the code and message. The loading indicator is hidden on both paths.
 */
package com.briretia.paylater.challenge.task

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.utils.TrackingUtils
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Makes the task that ends a sign-in once the user is signed in: the user and the global
 * configuration are fetched and stored, then the main screen opens with the pending deep link.
 */
class RequestGlobalUserInfoTaskFactory(
    private val userRepo: UserRepo,
    private val globalConfigUtil: GlobalConfigUtil,
) {
    fun create(userId: String?, isFirstLogin: Boolean, deepLink: String?, entrySourcePageName: String?) =
        RequestGlobalUserInfoTask(userId, isFirstLogin, deepLink, entrySourcePageName)

    inner class RequestGlobalUserInfoTask(
        private val userId: String?,
        private val isFirstLogin: Boolean,
        private val deepLink: String?,
        private val entrySourcePageName: String?,
    ) {
        fun execute(activity: ComponentActivity, callback: TaskCallback) {
            // Tracking takes the flag as the string "True" or "False".
            val firstLogin = if (isFirstLogin) "True" else "False"
            activity.lifecycleScope.launch {
                globalConfigUtil.withGlobalConfig(userRepo.fetchUserInfo())
                    .onSuccess {
                        LoadingUtils.hideLoading()
                        // The fetched user's ID comes first; the ID given to create is used when
                        // the result or its ID is null.
                        TrackingUtils.trackLogin(true, isFirstLogin = firstLogin, userId = it?.userId ?: userId)
                        ARouter.getInstance().build("/path/main")
                            .withString("deepLink", deepLink)
                            .withString("EntrySourcePageName", entrySourcePageName)
                            .navigation(activity)
                        callback.onSuccess()
                    }
                    .onError { _, code, message ->
                        LoadingUtils.hideLoading()
                        TrackingUtils.trackLogin(false, message, code, firstLogin)
                        ToastUtils.showToast(message, ToastType.FAIL)
                        // The callback is called last, after the toast.
                        callback.onFail(code, message)
                    }
                    .collect()
            }
        }
    }
}
