/*
 * Navigation callback that closes the splash activity once the guide page is reached.
 */
package com.briretia.paylater.moudle.splash

import com.alibaba.android.arouter.facade.Postcard
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.router.SimpleNavCallback
import com.blankj.utilcode.util.AppUtils

class GuideArrivalCallback(private val lastStep: Int, private val activity: SplashActivity) : SimpleNavCallback() {

    override fun onArrival(postcard: Postcard?) {
        if (AppUtils.isAppDebug()) {
            // Debug builds only: any lastStep other than -1 is replaced with 2 in CommonCache.
            if (lastStep != -1) {
                CommonCache.instance.setLastStep(2)
            }
        }
        activity.finish()
    }
}
