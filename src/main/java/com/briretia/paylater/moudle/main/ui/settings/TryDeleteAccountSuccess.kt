/*
 * Handles a successful delete-account request: records a success result with code SUCCESS, closes
 * every open activity, then navigates through ARouter to the account-deleted screen.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.alibaba.android.arouter.facade.Postcard
import com.briretia.core.analytics.ActionCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils

import proto.ActionOuterClass
import proto.EventOuterClass

import timber.log.Timber

class TryDeleteAccountSuccess(
    private val viewModel: CommonSettingsViewModel,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(value: Any?) {
        viewModel.sendEvent(
            SettingsEvent.ActionResult(
                action = ActionOuterClass.Action.DeleteAccountRequestResult,
                analytics = ActionCallback(
                    status = EventOuterClass.StatusMessage.Status.Success,
                    code = "SUCCESS"
                )
            )
        )

        // Activities are finished before navigating, so the earlier screens are gone once the new
        // one opens.
        ActivityUtils.finishAllActivities()

        Timber.d("navigator " + "/path/AccountDeletedActivity")
        val postcard: Postcard = ARouter.getInstance().build("/path/AccountDeletedActivity")
        postcard.navigation()
    }
}
