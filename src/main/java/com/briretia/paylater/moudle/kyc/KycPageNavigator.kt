/*
 * Opens a flow page by router path and passes it the flow data key and the page id. When a back
 * point is asked for and the top activity is a FragmentActivity, the back-point manager launches
 * the page. Otherwise the router navigates from the given activity.
 */
package com.briretia.paylater.moudle.kyc

import android.app.Activity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.commonbiz.utils.flows.StartIntent
import com.briretia.core.bridge.bean.RouterType
import com.blankj.utilcode.util.ActivityUtils
import flowengine.PageNavigator
import com.alibaba.android.arouter.launcher.ARouter as RouterFacade
import timber.log.Timber

class KycPageNavigator : PageNavigator {
    override fun navigate(
        activity: Activity,
        pagePath: String,
        flowDataKey: String,
        pageId: String,
        addBackPoint: Boolean
    ) {
        val topActivity = ActivityUtils.getTopActivity()
        // The back-point path launches from the top activity, not from the activity passed in.
        if (addBackPoint && topActivity is FragmentActivity) {
            BackPointMKManager.run {
                // The flag is true only when the current back point differs from the top back
                // point.
                val isAddBackPoint = this.getCurrentBackPoint() != this.getTopBackPoint()
                val intent = StartIntent(
                    path = pagePath,
                    routerType = RouterType.Native,
                    intentData = bundleOf(
                        "flow_data_key" to flowDataKey,
                        "flow_engine_page_id" to pageId,
                        "KEY_IS_ADD_BACK_POINT" to isAddBackPoint
                    )
                )
                startWithBackPoint(topActivity, intent)
            }
        } else {
            Timber.d("navigator $pagePath")
            // This route sends no back-point flag, and addBackPoint is ignored when the top
            // activity is not a FragmentActivity.
            RouterFacade.getInstance().build(pagePath)
                .withString("flow_data_key", flowDataKey)
                .withString("flow_engine_page_id", pageId)
                .navigation(activity)
        }
    }

    companion object
}
